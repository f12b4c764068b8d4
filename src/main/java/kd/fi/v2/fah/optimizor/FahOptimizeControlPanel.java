/*
 * Reads an optimization switch from a JVM system property; it is on unless the property is set to
 * text other than "true" (case ignored).
 */
package kd.fi.v2.fah.optimizor;

/**
 * 外部数据接入的优化开关，取自系统配置
 */
public class FahOptimizeControlPanel {
    private static final String BASEPROP_DEFAULT_VALUE = "fi.fah.optimize.basePropDefaultValue.enabled";

    /**
     * 是否允许为基础资料、辅助资料字段设置默认值，默认允许
     */
    public static boolean isBasePropDefaultValue_Enabled() {
        return Boolean.parseBoolean(System.getProperty(BASEPROP_DEFAULT_VALUE, "true"));
    }
}
