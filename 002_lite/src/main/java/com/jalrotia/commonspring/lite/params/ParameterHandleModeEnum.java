package com.jalrotia.commonspring.lite.params;

/**
 * 参数处理方式
 */
public enum ParameterHandleModeEnum {
    /**
     * 使用json, 参数会调用objectMapper换成json字符串
     */
    USE_JSON,
    /**
     * 使用toString, 参数会调用toString()换成字符串
     */
    USE_TO_STRING,
    /**
     * 使用自定义解析器({@link ParameterSerializer})
     */
    CUSTOM_SERIALIZER;
}
