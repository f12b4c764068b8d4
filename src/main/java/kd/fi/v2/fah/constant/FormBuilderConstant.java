package kd.fi.v2.fah.constant;

/**
 * 动态表单构建常量
 */
public class FormBuilderConstant {
    /** 动态生成的外部数据表单所属的应用 */
    public static final String BIZ_APP_ID = "fah";

    /** 财务云 */
    public static final String CLOUD_FI_ID = "fi";
}
