/*
 * Immutable cache key built by joining a prefix and parameters with underscores. Equality and
 * hashing use only the joined string, so keys built from equal parts match.
 */
package kd.fi.ai.cache;

import java.util.Arrays;

/**
 * 缓存键：模块加参数
 */
public class CacheKey {

    private final String key;

    private CacheKey(String key) {
        this.key = key;
    }

    /**
     * 模块内按参数区分的缓存键
     */
    public static CacheKey getCacheKey(CacheModule module, Object[] params) {
        // The enum constant name is the prefix, so SYS_PARAM with params {1, "a"} gives
        // "SYS_PARAM_1_a".
        return new CacheKey(getKey(module.name(), params));
    }

    /**
     * 前缀与参数以下划线连接，如 ("ai-eventclass-cache", 10) 得 "ai-eventclass-cache_10"
     */
    public static String getKey(String prefix, Object... params) {
        StringBuilder sb = new StringBuilder(prefix);
        for (Object param : params) {
            // A null parameter is appended as the text "null".
            sb.append('_').append(param);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CacheKey && key.equals(((CacheKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
