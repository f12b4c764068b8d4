package kd.fi.ai.cache;

/**
 * 缓存模块，缓存键按模块区分
 */
public enum CacheModule {
    /** 系统参数 */
    SYS_PARAM
}
