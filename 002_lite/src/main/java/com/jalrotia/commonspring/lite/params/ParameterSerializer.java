package com.jalrotia.commonspring.lite.params;

import org.springframework.lang.Nullable;

/**
 * 参数序列化（转换为json）
 */
public interface ParameterSerializer {
    
    /**
     * 序列化（转换为json）
     * @param object 需要序列化的参数
     * @return 序列化完成后生成的字符串
     */
    @Nullable
    String doSerializer(@Nullable Object object);
}
