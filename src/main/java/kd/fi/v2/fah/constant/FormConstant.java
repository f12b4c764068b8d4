package kd.fi.v2.fah.constant;

/**
 * 表单标识常量
 */
public class FormConstant {
    public static final String FAH_EXT_DATAMODEL = "fah_ext_datamodel";
    public static final String FAH_EXT_MODEL_FIELDGROUP = "fah_ext_model_fldgrp";
}
