package com.jalrotia.commonspring.enums;

/**
 * 处理方法形参的方式
 */
@SuppressWarnings("unused")
public enum ParameterHandleModeEnum {
    /**
     * 使用json
     */
    USE_JSON,

    /**
     * 使用toString
     */
    USE_TO_STRING
    ;
}
