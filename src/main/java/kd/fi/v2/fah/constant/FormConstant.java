/*
 * Collects string identifiers of forms and entities used across the module, so queries, saves and
 * new objects name them by constant.
 */
package kd.fi.v2.fah.constant;

/**
 * 表单标识常量
 */
public class FormConstant {
    public static final String FAH_EXT_DATAMODEL = "fah_ext_datamodel";
    public static final String FAH_EXT_DATAMODEL_FORMULA = "fah_ext_datamodel_formula";
    public static final String FAH_EXT_MODEL_FIELDGROUP = "fah_ext_model_fldgrp";
    public static final String FAH_BGTASK_LOG = "fah_bgtask_log";
    /**
     * Unlike the neighbouring values, this is a physical table name, for use in SQL rather than
     * entity calls.
     */
    public static final String FAH_BGTASK_LOG_TABLE = "t_fah_bgtask_log";
    public static final String FAH_FLEX_IMPORTLOG = "fah_flex_importlog";
    /**
     * Mapping structure headers are read from fah_valmap_struc, and their attribute rows from this
     * entity, linked by parentid.
     */
    public static final String FAH_FLEX_STRUC = "fah_flex_struc";
    public static final String FAH_VALMAP_STRUC = "fah_valmap_struc";
    public static final String FAH_APPPARAM = "fah_appparam";
    public static final String FAH_EXT_DATAENTRY = "fah_ext_dataentry";
    public static final String FAH_EXT_DATAMODEL_SELECT = "fah_ext_datamodel_select";
    public static final String FAH_VCHTEMPLATE_FLDREF = "fah_vchtemplate_fldref";
    public static final String FAH_EXT_DATAMODEL_RELATION = "fah_ext_datamodel_rat";
    public static final String FAH_VALMAP_TYPE_ORG_EDIT = "fah_valmap_type_org_edit";
}
