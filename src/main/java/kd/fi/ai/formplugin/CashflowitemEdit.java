/*
 * Backs the dialog that configures a voucher template's cash flow item and supplementary item in
 * one of four modes picked by sourcetype: fixed base data, a base-data field mapping with one row
 * per factor, a flex mapping with one row per input property, or formula expressions. Opening the
 * form restores saved JSON into the model and also caches it. propertyChanged keeps entries, combo
 * items and paired fields in step, and child dialogs report back through closedCallBack, keyed by
 * the field that opened them. On OK the entries are validated, read back into a VchTplCashflow,
 * checked by EntityFieldUtil and returned to the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchSupDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

/**
 * Implements BeforeF7SelectListener to narrow the two base-data mapping pickers. registerListener
 * attaches this listener to exactly those two controls, and beforeF7Select switches on their keys.
 */
public class CashflowitemEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The value of this field selects the editing mode: FIX, MAPPING, COMMONMAPPING or FIELD_EXP.
     * A saved null is treated as FIX, and any other unmatched value falls into the expression
     * layout.
     */
    private static final String Field_SourceType = "sourcetype";
    private static final String Field_FiledMapping = "fieldmapping";
    private static final String Field_Const = "const";
    private static final String MappingPanel = "mappingpanel";
    private static final String FixPanel = "fixpanel";
    /**
     * Form id of this dialog, public so that openers can refer to it.
     */
    public static final String CashflowEditFormID = "ai_cashflowitem";
    /**
     * Custom-param key under which the opener passes an existing configuration as JSON.
     * showFormulaFormFix forwards the cached configuration to the constant dialogs under the same
     * key.
     */
    public static final String CacheKey_VchCashflowJson = "vchcashflowset";
    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    /**
     * sourcetype value for the formula mode. getVchCashflow copies expression fields only when the
     * type equals it, while the display code shows the expression panel for any type that matches
     * none of the other three.
     */
    private static final String FIELD_EXP = "exp";
    private static final String EXP_PLANE = "expplane";
    /**
     * Used both as the key of the main expression description field and as the page-cache key that
     * holds the source bill's field tree JSON built by fillAcctItemExprFields.
     */
    private static final String EXP_DESC = "expdesc";
    private static final String EXP = "expval";
    private static final String NEWCONSTDESC = "newconstdesc";
    private static final String NEWSUPPCFITEMDESC = "newsuppcfitemdesc";
    /**
     * Page-cache key for the non-field nodes returned alongside the field tree.
     */
    private static final String NON_FIELDS = "nonFields";
    /**
     * Every mode change hides all four advanced panels first. setVisistAble then manages this
     * unsuffixed pair for the base-data mapping mode, and setFlexVisistAble manages the pair
     * ending in 1 for the flex mode.
     */
    private static final String MAINADVCONAP = "mainadvconap";
    private static final String SUPADVCONAP = "supadvconap";
    private static final String MAINADVCONAP1 = "mainadvconap1";
    private static final String SUPADVCONAP1 = "supadvconap1";


    /**
     * Custom-param keys read from the opener. When isevent is true, billEntityNumber is parsed as
     * a long and resolved through AiEventMetaUtil; otherwise it is looked up as an entity number
     * in EntityMetadataCache.
     */
    private static final String BILLENTITYNUMBER = "billEntityNumber";
    private static final String ISEVENT = "isevent";

    private static final String GL_CASHFLOWITEM = "gl_cashflowitem";
    private static final String FIX = "fix";
    private static final String SUPPCFITEM = "suppcfitem";
    private static final String MAPPING = "mapping";
    private static final String COMMONMAPPING = "commonmapping";
    private static final String SUPDESC = "supdesc";
    private static final String SUPVAL = "supval";
    private static final String SUPPCFMAPPING = "suppcfmapping";
    /**
     * Main factor entry of the base-data mapping mode. Key and name come from the chosen mapping's
     * fieldmapentry, source is a combo of source bill fields, and the expkey/expdescentity pair
     * holds an alternative formula value and its display text.
     */
    private static final String MAINENTRYENTITY = "mainentryentity";
    private static final String MAINFACTORKEY = "mainfactorkey";
    private static final String MAINFACTORNAME = "mainfactorname";
    private static final String MAINFACTORSOURCE = "mainfactorsource";
    private static final String MAINEXPKEY = "mainexpkey";
    private static final String MAINEXPDESCENTITY = "mainexpdescentity";
    /**
     * Supplementary factor entry, laid out the same way as the main factor entry.
     */
    private static final String SUPENTRYENTITY = "supentryentity";
    private static final String SUPFACTORKEY = "supfactorkey";
    private static final String SUPFACTORNAME = "supfactorname";
    private static final String SUPFACTORSOURCE = "supfactorsource";
    private static final String SUPEXPKEY = "supexpkey";
    private static final String SUPEXPDESCENTITY = "supexpdescentity";

    /**
     * Flex mapping pickers used in COMMONMAPPING mode.
     */
    private static final String Flex_Main_CommonMapping = "mainmapping";
    private static final String Flex_Sup_CommonMapping = "supmapping";

    /**
     * Main flex entry: one row per input flex property of the mapping's structure. The type column
     * holds the property id, and the row takes either a source field or an expression.
     */
    private static final String Flex_Main_Mapping_Entry = "mflexmappingentry";
    private static final String Flex_Main_MappingType = "mainmappingtype";
    private static final String Flex_Main_MappingName = "mainmappingname";
    private static final String Flex_Main_MappingIsmustInput = "mainismustinput";
    private static final String Flex_Main_MappingSourcefield = "mainsourcefield";
    private static final String Flex_Main_MappingExpstr = "mainmappingexpstr";
    private static final String Flex_Main_MappingExp = "mainmappingexp";


    private static final String Flex_Sup_Mapping_Entry = "sflexmappingentry";
    private static final String Flex_Sup_MappingType = "supmappingtype";
    private static final String Flex_Sup_MappingName = "supmappingname";
    private static final String Flex_Sup_MappingIsmustInput = "supismustinput";
    private static final String Flex_Sup_MappingSourcefield = "supsourcefield";
    private static final String Flex_Sup_MappingExpstr = "supappingexpstr";
    private static final String Flex_Sup_MappingExp = "supmappingexp";


    private static final String NAME = "name";
    private static final String NUMBER = "number";

    private static final String FormulaFormID = "ai_formula";
    private static final String CONST_FORMID = "ai_cashflowconst";
    private static final String SUPPCFITEM_FORMID = "ai_suppcfitem";

    /**
     * Page-cache key for the configuration JSON as last restored or as returned by a constant
     * dialog. In FIX mode getVchCashflow copies its fixed-value data and new descriptions into the
     * result, because those values are not held in model fields.
     */
    private static String CASHFLOWCAHCE = "cashflowcache";

    /**
     * Adds click listeners for the two new-description fields and the mapping fields. The OK,
     * Cancel and formula description fields are registered in registerListener.
     */
    public void initialize() {
        super.initialize();
        this.addClickListeners(NEWCONSTDESC, NEWSUPPCFITEMDESC, Flex_Main_CommonMapping, COMMONMAPPING,
                Flex_Sup_CommonMapping);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads the custom params supplied by the opener: orgid, the optional saved configuration
        // JSON, billEntityNumber and isevent.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgId = customParams.get("orgid");
        // The org value is later read back as org_id by getFieldMapFilter to scope the mapping
        // pickers.
        this.getModel().setValue("org", orgId);
        String cashflowJson = (String) customParams.get(CacheKey_VchCashflowJson);
        // With saved JSON, the form is restored through setVchCashflow, and the same configuration
        // is cached so getVchCashflow and the constant dialogs can reach its fixed data. Without
        // saved JSON, the form opens in the fixed layout with every other panel hidden.
        if (StringUtils.isNotBlank(cashflowJson)) {
            VchTplCashflow cashflow = SerializationUtils.fromJsonString(cashflowJson, VchTplCashflow.class);
            setVchCashflow(cashflow);
            this.getPageCache().put(CASHFLOWCAHCE, SerializationUtils.toJsonString(cashflow));
        } else {
            this.getView().setVisible(Boolean.TRUE, FixPanel);
            this.getView().setVisible(Boolean.FALSE, MappingPanel);
            this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
            this.getView().setVisible(Boolean.FALSE, MAINADVCONAP);
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP);
            this.getView().setVisible(Boolean.FALSE, MAINADVCONAP1);
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP1);
        }
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(BILLENTITYNUMBER);
        // The primitive cast unboxes the isevent param, so the opener must always pass it. When it
        // is true, billEntityNumber must parse as a long event id.
        boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam(ISEVENT);
        if (StringUtils.isNotBlank(sourceBill)) {
            MainEntityType srcMainEntityType = null;
            if (isevent) {
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            // Builds the field tree offered by the formula dialog. When billEntityNumber is blank,
            // nothing is written under EXP_DESC here.
            fillAcctItemExprFields(srcMainEntityType);
        }
        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());

        // When the dap system parameter does not enable flex mapping, the common-mapping option
        // and both flex advanced panels are hidden. This runs after restoration, so it overrides
        // any visibility that setVchCashflow set.
        boolean enableFlexMapping = DapBuildVoucherCommonUtil.getAiSystemParamToOpenMappingType("dap");
        if (!enableFlexMapping) {
            this.getView().setVisible(false, COMMONMAPPING);
            this.getView().setVisible(false, MAINADVCONAP1);
            this.getView().setVisible(false, SUPADVCONAP1);
        }
    }

    /**
     * Combines the org's base-data filter for ai_basedatamapping with destbasedata.number equal to
     * gl_cashflowitem and enable equal to "1". Both mapping pickers receive this same filter in
     * beforeF7Select.
     */
    public QFilter getFieldMapFilter() {
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("ai_basedatamapping",
                (Long) this.getModel().getValue("org_id"));
        QFilter cashFlowFilter = new QFilter("destbasedata.number", "=", GL_CASHFLOWITEM);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        orgFilter = orgFilter.and(cashFlowFilter).and(enableFilter);
        return orgFilter;
    }

    /**
     * Writes the saved sourcetype (null becomes FIX) and hides all four advanced panels. It then
     * shows the single panel that matches the type and fills that panel's fields. MAPPING and
     * COMMONMAPPING share the mapping panel and delegate filling to setInitMapping and
     * setFlexMapping, while any other non-FIX type fills the four expression fields.
     */
    private void setVchCashflow(VchTplCashflow cashflow) {
        IDataModel model = this.getModel();
        model.setValue(Field_SourceType, cashflow.getSourcetype() == null ? FIX : cashflow.getSourcetype());
        this.getView().setVisible(Boolean.FALSE, MAINADVCONAP);
        this.getView().setVisible(Boolean.FALSE, SUPADVCONAP);
        this.getView().setVisible(Boolean.FALSE, MAINADVCONAP1);
        this.getView().setVisible(Boolean.FALSE, SUPADVCONAP1);
        if (cashflow.getSourcetype() == null || FIX.equalsIgnoreCase(cashflow.getSourcetype())) {
            this.getView().setVisible(Boolean.TRUE, FixPanel);
            this.getView().setVisible(Boolean.FALSE, MappingPanel);
            this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
            // Constant and supplementary item ids are set directly as base-data values; the new
            // descriptions restore the text from the constant dialogs.
            model.setValue(Field_Const, cashflow.getConstid());
            model.setValue(SUPPCFITEM, cashflow.getSuppcfid());
            model.setValue(NEWCONSTDESC, cashflow.getNewconstdesc());
            model.setValue(NEWSUPPCFITEMDESC, cashflow.getNewsuppcfitemdesc());
        } else {
            if (MAPPING.equalsIgnoreCase(cashflow.getSourcetype())) {
                this.getView().setVisible(Boolean.TRUE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
                this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
                setInitMapping(cashflow);

            } else if (COMMONMAPPING.equalsIgnoreCase(cashflow.getSourcetype())) {
                this.getView().setVisible(Boolean.TRUE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
                this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
                setFlexMapping(cashflow);
            } else {
                this.getView().setVisible(Boolean.FALSE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
                this.getView().setVisible(Boolean.TRUE, EXP_PLANE);
                model.setValue(EXP_DESC, cashflow.getCashFName());
                model.setValue(EXP, cashflow.getExp());
                model.setValue(SUPDESC, cashflow.getSupCashName());
                model.setValue(SUPVAL, cashflow.getSupexp());
            }
        }
    }

    /**
     * An id of 0 means that side has no mapping, so its entry and combo items are left untouched.
     * Both ids are written to the model before the rows are filled, because fillSelectFields and
     * setVisistAble read the mapping objects back from the model.
     */
    private void setInitMapping(VchTplCashflow cashflow) {
        IDataModel model = this.getModel();
        long fieldmappingid = cashflow.getFieldmappingid();
        long supmappingid = cashflow.getSupmappingid();
        model.setValue(Field_FiledMapping, fieldmappingid);
        model.setValue(SUPPCFMAPPING, supmappingid);
        if (0L != fieldmappingid) {
            setMainEntryRowData(cashflow);
            fillSelectFields(MAINENTRYENTITY, Field_FiledMapping, MAINFACTORKEY, MAINFACTORSOURCE);
        }
        if (0L != supmappingid) {
            setSupEntryRowData(cashflow);
            fillSelectFields(SUPENTRYENTITY, SUPPCFMAPPING, SUPFACTORKEY, SUPFACTORSOURCE);
        }
        setVisistAble();
    }



    /**
     * Same pattern as setInitMapping for the flex pickers. An id of 0 skips that side, and the ids
     * are set first because searchMainFlexComboItem and searchSupFlexComboItem read the mapping
     * from the model.
     */
    private void setFlexMapping(VchTplCashflow cashflow) {
        IDataModel model = this.getModel();
        long flexMainMappingid = cashflow.getFlexMainMappingid();
        long flexSupMappingid = cashflow.getFlexSupMappingid();
        model.setValue(Flex_Main_CommonMapping, flexMainMappingid);
        model.setValue(Flex_Sup_CommonMapping, flexSupMappingid);
        if (0L != flexMainMappingid) {
            setMainCommonEntryRowData(cashflow);
            searchMainFlexComboItem();
        }
        if (0L != flexSupMappingid) {
            setSupCommonEntryRowData(cashflow);
            searchSupFlexComboItem();
        }
        setFlexVisistAble();
    }

    /**
     * Rebuilds the main flex entry from the current structure of the saved mapping, not from the
     * saved rows. It creates one row per input flex property and copies saved values wherever a
     * saved row's mapping type equals the property id. Saved rows for properties no longer in the
     * structure are dropped, and new properties get empty rows. If the mapping record no longer
     * exists, a localized tip is shown and the entry stays as it is.
     */
    private void setMainCommonEntryRowData(VchTplCashflow cashflow) {
        boolean exists = QueryServiceHelper.exists("fah_valmap_typenew", cashflow.getFlexMainMappingid());
        if (!exists) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u539f\u6765\u7684\u6570\u636e\u6620\u5c04\u5173\u7cfb\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u3002", "CashflowitemEdit_01", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(cashflow.getFlexMainMappingid(), "fah_valmap_typenew");
        Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(fieldMapping.getLong("struc.id"));
        List<VchSingleFlexMapping> dataCol = cashflow.getMainFlexMapping().getDataCol();
        // An empty saved list skips the rebuild entirely, leaving whatever rows the entry already
        // holds.
        if (!dataCol.isEmpty()) {
            // toMap throws IllegalStateException if two saved rows share a mapping type, so
            // mapping types must be unique within the saved list.
            Map<Long, VchSingleFlexMapping> infoData = dataCol.stream()
                    .collect(Collectors.toMap(k -> k.getMappingType(), v -> v));
            this.getModel().deleteEntryData(Flex_Main_Mapping_Entry);
            for (Map.Entry<Long, FlexFieldCfg> data : inputFlexProp.entrySet()) {
                FlexFieldCfg value = data.getValue();
                VchSingleFlexMapping vchSingleFlexMapping = infoData.get(value.getId());
                int factorRow = getModel().createNewEntryRow(Flex_Main_Mapping_Entry);
                getModel().setValue(Flex_Main_MappingType, value.getId(), factorRow);
                getModel().setValue(Flex_Main_MappingName, value.getName(), factorRow);
                // Rows for properties with no saved value keep only their type and name.
                // checkFlexmappingEntry later rejects such rows unless the user supplies a source
                // field or an expression.
                if (vchSingleFlexMapping == null) {
                    continue;
                }
                getModel().setValue(Flex_Main_MappingIsmustInput, vchSingleFlexMapping.isIsmustInput(), factorRow);
                getModel().setValue(Flex_Main_MappingSourcefield, vchSingleFlexMapping.getSourceField(), factorRow);
                getModel().setValue(Flex_Main_MappingExp, vchSingleFlexMapping.getMappingexp(), factorRow);
                getModel().setValue(Flex_Main_MappingExpstr, vchSingleFlexMapping.getMappingexpstr(), factorRow);
            }
        }
    }

    /**
     * Same as setMainCommonEntryRowData, but reading the supplementary flex mapping id and saved
     * list and filling the supplementary flex entry.
     */
    private void setSupCommonEntryRowData(VchTplCashflow cashflow) {
        boolean exists = QueryServiceHelper.exists("fah_valmap_typenew", cashflow.getFlexSupMappingid());
        if (!exists) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u539f\u6765\u7684\u6570\u636e\u6620\u5c04\u5173\u7cfb\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u3002", "CashflowitemEdit_01", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(cashflow.getFlexSupMappingid(), "fah_valmap_typenew");
        Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(fieldMapping.getLong("struc.id"));
        List<VchSingleFlexMapping> dataCol = cashflow.getSupFlexMapping().getDataCol();
        if (!dataCol.isEmpty()) {
            Map<Long, VchSingleFlexMapping> infoData = dataCol.stream()
                    .collect(Collectors.toMap(k -> k.getMappingType(), v -> v));
            this.getModel().deleteEntryData(Flex_Sup_Mapping_Entry);
            for (Map.Entry<Long, FlexFieldCfg> data : inputFlexProp.entrySet()) {
                FlexFieldCfg value = data.getValue();
                VchSingleFlexMapping vchSingleFlexMapping = infoData.get(value.getId());
                int factorRow = getModel().createNewEntryRow(Flex_Sup_Mapping_Entry);
                getModel().setValue(Flex_Sup_MappingType, value.getId(), factorRow);
                getModel().setValue(Flex_Sup_MappingName, value.getName(), factorRow);
                if (vchSingleFlexMapping == null) {
                    continue;
                }
                getModel().setValue(Flex_Sup_MappingIsmustInput, vchSingleFlexMapping.isIsmustInput(), factorRow);
                getModel().setValue(Flex_Sup_MappingSourcefield, vchSingleFlexMapping.getSourceField(), factorRow);
                getModel().setValue(Flex_Sup_MappingExp, vchSingleFlexMapping.getMappingexp(), factorRow);
                getModel().setValue(Flex_Sup_MappingExpstr, vchSingleFlexMapping.getMappingexpstr(), factorRow);
            }
        }
    }

    /**
     * Rebuilds the main factor entry with one row per fieldmapentry of the saved base-data
     * mapping. Each row's source field or expression is restored from the saved per-factor list,
     * matched by factor key. When no per-factor list was saved, every row instead receives the
     * configuration-level source field, expression and name. A missing mapping record produces a
     * tip and leaves the entry unchanged.
     */
    private void setMainEntryRowData(VchTplCashflow cashflow) {
        boolean exists = QueryServiceHelper.exists("ai_basedatamapping", cashflow.getFieldmappingid());
        if (!exists) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u539f\u6765\u7684\u6570\u636e\u6620\u5c04\u5173\u7cfb\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u3002", "CashflowitemEdit_01", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(cashflow.getFieldmappingid(), "ai_basedatamapping");
        Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
        List<VchMainDataMapping> vchMainDataMapping = cashflow.getVchMainDataMapping();
        if (null != vchMainDataMapping && !vchMainDataMapping.isEmpty()) {
            // If two saved rows share a factor key, the later one replaces the earlier.
            Map<String, VchMainDataMapping> mainInfo = new HashMap<>(vchMainDataMapping.size());
            for (VchMainDataMapping vchMapping : vchMainDataMapping) {
                mainInfo.put(vchMapping.getFactorkey(), vchMapping);
            }
            this.getModel().deleteEntryData(MAINENTRYENTITY);
            // Row order follows the iteration of the HashMap returned by getFieldAndNameMapping,
            // which need not match the mapping's own entry order.
            for (Map.Entry<String, String> ety : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(MAINENTRYENTITY);
                String factKey = ety.getKey();
                getModel().setValue(MAINFACTORKEY, factKey, factorRow);
                getModel().setValue(MAINFACTORNAME, ety.getValue(), factorRow);
                VchMainDataMapping vchMainData = mainInfo.get(factKey);
                // Factors added to the mapping since the save have no saved row, so they keep only
                // their key and name.
                if (null != vchMainData) {
                    getModel().setValue(MAINFACTORSOURCE, vchMainData.getFactorsource(), factorRow);
                    getModel().setValue(MAINEXPKEY, vchMainData.getExpkey(), factorRow);
                    getModel().setValue(MAINEXPDESCENTITY, vchMainData.getExpdescentity(), factorRow);
                }
            }

        } else {
            // Fallback for configurations without per-factor rows. Every factor row copies the
            // same single source field and expression, so all factors start out identical.
            this.getModel().deleteEntryData(MAINENTRYENTITY);
            for (Map.Entry<String, String> ety : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(MAINENTRYENTITY);
                String factKey = ety.getKey();
                getModel().setValue(MAINFACTORKEY, factKey, factorRow);
                getModel().setValue(MAINFACTORNAME, ety.getValue(), factorRow);
                getModel().setValue(MAINFACTORSOURCE, cashflow.getSourcefield(), factorRow);
                getModel().setValue(MAINEXPKEY, cashflow.getExp(), factorRow);
                getModel().setValue(MAINEXPDESCENTITY, cashflow.getCashFName(), factorRow);
            }
        }
    }

    /**
     * Supplementary counterpart of setMainEntryRowData: it matches saved rows by factor key, and
     * when no per-factor list exists it falls back to the configuration-level supplementary
     * expression.
     */
    private void setSupEntryRowData(VchTplCashflow cashflow) {
        boolean exists = QueryServiceHelper.exists("ai_basedatamapping", cashflow.getSupmappingid());
        if (!exists) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u539f\u6765\u7684\u6570\u636e\u6620\u5c04\u5173\u7cfb\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u3002", "CashflowitemEdit_01", "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(cashflow.getSupmappingid(), "ai_basedatamapping");
        Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
        List<VchSupDataMapping> vchSupDataList = cashflow.getVchSupDataMapping();
        if (null != vchSupDataList && !vchSupDataList.isEmpty()) {
            Map<String, VchSupDataMapping> supInfo = new HashMap<>(vchSupDataList.size());
            for (VchSupDataMapping vchMapping : vchSupDataList) {
                supInfo.put(vchMapping.getFactorkey(), vchMapping);
            }
            this.getModel().deleteEntryData(SUPENTRYENTITY);
            for (Map.Entry<String, String> ety : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(SUPENTRYENTITY);
                String factKey = ety.getKey();
                getModel().setValue(SUPFACTORKEY, factKey, factorRow);
                getModel().setValue(SUPFACTORNAME, ety.getValue(), factorRow);
                VchSupDataMapping vchSupData = supInfo.get(factKey);
                if (null != vchSupData) {
                    getModel().setValue(SUPFACTORSOURCE, vchSupData.getFactorsource(), factorRow);
                    getModel().setValue(SUPEXPKEY, vchSupData.getExpkey(), factorRow);
                    getModel().setValue(SUPEXPDESCENTITY, vchSupData.getExpdescentity(), factorRow);
                }
            }
        } else {
            this.getModel().deleteEntryData(SUPENTRYENTITY);
            for (Map.Entry<String, String> ety : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(SUPENTRYENTITY);
                String factKey = ety.getKey();
                getModel().setValue(SUPFACTORKEY, factKey, factorRow);
                getModel().setValue(SUPFACTORNAME, ety.getValue(), factorRow);
                // Unlike the main fallback, the source field is cleared here, and only the
                // supplementary expression and its name are carried over.
                getModel().setValue(SUPFACTORSOURCE, "", factorRow);
                getModel().setValue(SUPEXPKEY, cashflow.getSupexp(), factorRow);
                getModel().setValue(SUPEXPDESCENTITY, cashflow.getSupCashName(), factorRow);
            }
        }
    }

    /**
     * Routes clicks by control key. OK validates, builds and checks the configuration. The
     * description fields open the formula or constant dialogs, passing their own key as the
     * callback action id.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // Validation stops at the first offending row. A non-blank message blocks the save and
            // keeps the dialog open.
            String message = validateBaseDatEntry();
            if (message != null && message.trim().length() > 0) {
                this.getView().showErrorNotification(message);
                return;
            }
            VchTplCashflow cashflow = getVchCashflow();
            String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(BILLENTITYNUMBER);
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            // validateDiffEntry receives the built configuration, the calling button key, the
            // source entity number and the template cache value. Only a passing result is
            // serialized whole and returned to the parent before the dialog closes.
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(cashflow, currentFormId, entitynumber, cacheValue);

            if (returnData.isStatus()) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            } else {
                // A failed result with an empty message leaves the dialog open without any notice.
                if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                    this.getView().showTipNotification(returnData.getMessage());
                }
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (EXP_DESC.equalsIgnoreCase(ctlSource.getKey())) {
            // Each expression description field opens the formula dialog together with its paired
            // hidden value field. The description key comes back as the action id in
            // closedCallBack.
            showFormulaForm(EXP_DESC, EXP);
        } else if (SUPDESC.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaForm(SUPDESC, SUPVAL);
        } else if (MAINEXPDESCENTITY.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaForm(MAINEXPDESCENTITY, MAINEXPKEY);
        } else if (SUPEXPDESCENTITY.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaForm(SUPEXPDESCENTITY, SUPEXPKEY);
        } else if (NEWCONSTDESC.equalsIgnoreCase(ctlSource.getKey())) {
            // The new-description fields open the constant dialogs instead, passing the cached
            // configuration JSON so those dialogs start from the current fixed data.
            showFormulaFormFix(NEWCONSTDESC, this.getPageCache().get(CASHFLOWCAHCE));
        } else if (NEWSUPPCFITEMDESC.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaFormFix(NEWSUPPCFITEMDESC, this.getPageCache().get(CASHFLOWCAHCE));
        } else if (Flex_Main_MappingExpstr.equalsIgnoreCase(ctlSource.getKey())) {
            // Flex expression text fields use the same formula dialog, and their results are
            // written back by receiveSourceExpressionSet.
            showFormulaForm(Flex_Main_MappingExpstr, Flex_Main_MappingExp);
        } else if (Flex_Sup_MappingExpstr.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaForm(Flex_Sup_MappingExpstr, Flex_Sup_MappingExp);
        }
    }

    /**
     * Checks the main and then the supplementary factor entries, where a row with a factor key
     * needs either a source field or an expression description. It then defers to
     * checkFlexmappingEntry. Returns the first message found, or null when all rows pass. The
     * entries are checked whatever the current sourcetype.
     */
    private String validateBaseDatEntry() {
        int rowCount = this.getModel().getEntryRowCount(MAINENTRYENTITY);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) this.getModel().getValue(MAINFACTORKEY, row);
            String factorSource = (String) this.getModel().getValue(MAINFACTORSOURCE, row);
            String entityexpdesc = (String) this.getModel().getValue(MAINEXPDESCENTITY, row);
            // The expression is judged by its description field here, not by its hidden value
            // field.
            if (StringUtils.isNotBlank(factorKey) && StringUtils.isBlank(factorSource) && StringUtils.isBlank(entityexpdesc)) {
                return ResManager.loadKDString("\u8bf7\u68c0\u67e5\u4e3b\u8868\u9879\u76ee\u5b57\u6bb5\u6620\u5c04\u5173\u7cfb\u914d\u7f6e\uff0c\u6765\u6e90\u5b57\u6bb5\u548c\u8868\u8fbe\u5f0f\u4e0d\u5141\u8bb8\u90fd\u4e3a\u7a7a\u3002",
                        "CashflowitemEdit_0", "fi-ai-formplugin", new Object[0]);
            }
        }
        int rowSupCount = this.getModel().getEntryRowCount(SUPENTRYENTITY);
        for (int row = 0; row < rowSupCount; row++) {
            String supfactorkey = (String) this.getModel().getValue(SUPFACTORKEY, row);
            String supfactorsource = (String) this.getModel().getValue(SUPFACTORSOURCE, row);
            String supexpdescentity = (String) this.getModel().getValue(SUPEXPDESCENTITY, row);
            if (StringUtils.isNotBlank(supfactorkey) && StringUtils.isBlank(supfactorsource) && StringUtils.isBlank(supexpdescentity)) {
                return ResManager.loadKDString("\u8bf7\u68c0\u67e5\u8865\u5145\u8d44\u6599\u5b57\u6bb5\u6620\u5c04\u5173\u7cfb\u914d\u7f6e\uff0c\u6765\u6e90\u5b57\u6bb5\u548c\u8868\u8fbe\u5f0f\u4e0d\u5141\u8bb8\u90fd\u4e3a\u7a7a\u3002",
                        "CashflowitemEdit_1", "fi-ai-formplugin", new Object[0]);
            }
        }
        return checkFlexmappingEntry();
    }

    /**
     * Reads the model back into a new VchTplCashflow and fills only the fields of the current
     * sourcetype; the fields of other modes keep the defaults of a new object. The sourcetype
     * value must be non-null, because toString is called on it.
     */
    private VchTplCashflow getVchCashflow() {
        VchTplCashflow cashflow = new VchTplCashflow();
        IDataModel model = this.getModel();
        String sourceType = model.getValue(Field_SourceType).toString();
        cashflow.setSourcetype(sourceType);
        if (FIX.equalsIgnoreCase(sourceType)) {
            DynamicObject constcf = (DynamicObject) model.getValue(Field_Const);
            if (constcf != null) {
                // The display description joins number and name with a space; for example, number
                // CF01 and name Receipts give "CF01 Receipts".
                cashflow.setConstid((long) constcf.getLong("id"));
                if (FIX.equalsIgnoreCase(sourceType)) {
                    cashflow.setDescription(constcf.getString(NUMBER) + " " + constcf.getString(NAME));
                }
            }
            DynamicObject suppcfitem = (DynamicObject) model.getValue(SUPPCFITEM);
            if (suppcfitem != null) {
                cashflow.setSuppcfid((long) suppcfitem.getLong("id"));
                if (FIX.equalsIgnoreCase(sourceType)) {
                    cashflow.setSupdescription(suppcfitem.getString(NUMBER) + " " + suppcfitem.getString(NAME));
                }
            }
            // Fixed-value data and new descriptions come from the page cache rather than the
            // model. setVchCashflow, receiveCashflowExpressionSet and the description-clearing
            // branches of propertyChanged keep that cache current.
            if (StringUtils.isNotBlank(this.getPageCache().get(CASHFLOWCAHCE))) {
                String newconst = this.getPageCache().get(CASHFLOWCAHCE);
                VchTplCashflow flow = SerializationUtils.fromJsonString(newconst, VchTplCashflow.class);
                cashflow.setVchFixData(flow.getVchFixData());
                cashflow.setNewconstdesc(flow.getNewconstdesc());
                cashflow.setVchFixSuppcfData(flow.getVchFixSuppcfData());
                cashflow.setNewsuppcfitemdesc(flow.getNewsuppcfitemdesc());
            }
        }
        if (MAPPING.equalsIgnoreCase(sourceType)) {
            DynamicObject fieldmapping = (DynamicObject) model.getValue(Field_FiledMapping);
            if (fieldmapping != null) {
                cashflow.setFieldmappingid((long) fieldmapping.getLong("id"));
                // In this mode the description shows the mapping's name rather than an item
                // number.
                cashflow.setDescription(fieldmapping.getString(NAME));
                int rowCount = this.getModel().getEntryRowCount(MAINENTRYENTITY);
                for (int row = 0; row < rowCount; row++) {
                    String factorKey = (String) this.getModel().getValue(MAINFACTORKEY, row);
                    // Rows without a factor key are skipped. A row with a source field is saved as
                    // a field mapping with its field flag set, and its expression is not stored.
                    // Otherwise the expression value and description are stored and the flag keeps
                    // its default.
                    if (StringUtils.isNotBlank(factorKey)) {
                        VchMainDataMapping mainDataMapping = new VchMainDataMapping();
                        mainDataMapping.setFactorkey(factorKey);
                        String factorSource = (String) this.getModel().getValue(MAINFACTORSOURCE, row);
                        if (StringUtils.isNotBlank(factorSource)) {
                            mainDataMapping.setFactorsource(factorSource);
                            mainDataMapping.setField(true);
                        } else {
                            String entityexpval = (String) this.getModel().getValue(MAINEXPKEY, row);
                            String entityexpdecs = (String) this.getModel().getValue(MAINEXPDESCENTITY, row);
                            mainDataMapping.setExpkey(entityexpval);
                            mainDataMapping.setExpdescentity(entityexpdecs);
                        }
                        cashflow.getVchMainDataMapping().add(mainDataMapping);
                    }
                }
            }
            DynamicObject suppcfmapping = (DynamicObject) model.getValue(SUPPCFMAPPING);
            if (suppcfmapping != null) {
                cashflow.setSupmappingid((long) suppcfmapping.getLong("id"));
                cashflow.setSupdescription(suppcfmapping.getString(NAME));
                int rowCount = this.getModel().getEntryRowCount(SUPENTRYENTITY);
                for (int row = 0; row < rowCount; row++) {
                    String factorKey = (String) this.getModel().getValue(SUPFACTORKEY, row);
                    if (StringUtils.isNotBlank(factorKey)) {
                        VchSupDataMapping supDataMapping = new VchSupDataMapping();
                        supDataMapping.setFactorkey(factorKey);
                        String factorSource = (String) this.getModel().getValue(SUPFACTORSOURCE, row);
                        if (StringUtils.isNotBlank(factorSource)) {
                            supDataMapping.setFactorsource(factorSource);
                            supDataMapping.setField(true);
                        } else {
                            String entityexpval = (String) this.getModel().getValue(SUPEXPKEY, row);
                            String entityexpdecs = (String) this.getModel().getValue(SUPEXPDESCENTITY, row);
                            supDataMapping.setExpkey(entityexpval);
                            supDataMapping.setExpdescentity(entityexpdecs);
                        }
                        cashflow.getVchSupDataMapping().add(supDataMapping);
                    }

                }
            }
        }

        if (COMMONMAPPING.equalsIgnoreCase(sourceType)) {
            DynamicObject fieldmapping = (DynamicObject) model.getValue(Flex_Main_CommonMapping);
            if (fieldmapping != null) {
                cashflow.setFlexMainMappingid((long) fieldmapping.getLong("id"));
                cashflow.setDescription(fieldmapping.getString(NAME));
                // Every flex row is copied, including rows that have neither a source nor an
                // expression. Each copied row is tagged with the mapping id as its parent.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Main_Mapping_Entry);
                for (DynamicObject data : entryEntity) {
                    VchSingleFlexMapping singleData = new VchSingleFlexMapping();
                    singleData.setIsmustInput(data.getBoolean(Flex_Main_MappingIsmustInput));
                    singleData.setMappingexp(data.getString(Flex_Main_MappingExp));
                    singleData.setMappingexpstr(data.getString(Flex_Main_MappingExpstr));
                    singleData.setMappingName(data.getString(Flex_Main_MappingName));
                    singleData.setMappingType(data.getLong(Flex_Main_MappingType));
                    singleData.setParentIds(fieldmapping.getLong("id"));
                    singleData.setSourceField(data.getString(Flex_Main_MappingSourcefield));
                    cashflow.getMainFlexMapping().addDataCol(singleData);
                }
            }

            DynamicObject suppcfmapping = (DynamicObject) model.getValue(Flex_Sup_CommonMapping);
            if (suppcfmapping != null) {
                cashflow.setFlexSupMappingid((long) suppcfmapping.getLong("id"));
                cashflow.setSupdescription(suppcfmapping.getString(NAME));
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Sup_Mapping_Entry);
                for (DynamicObject data : entryEntity) {
                    VchSingleFlexMapping singleData = new VchSingleFlexMapping();
                    singleData.setIsmustInput(data.getBoolean(Flex_Sup_MappingIsmustInput));
                    singleData.setMappingexp(data.getString(Flex_Sup_MappingExp));
                    singleData.setMappingexpstr(data.getString(Flex_Sup_MappingExpstr));
                    singleData.setMappingName(data.getString(Flex_Sup_MappingName));
                    singleData.setMappingType(data.getLong(Flex_Sup_MappingType));
                    singleData.setParentIds(suppcfmapping.getLong("id"));
                    singleData.setSourceField(data.getString(Flex_Sup_MappingSourcefield));
                    cashflow.getSupFlexMapping().addDataCol(singleData);
                }
            }
        }

        // Expression mode also reuses the two expression descriptions as the display descriptions
        // of the main and supplementary items.
        if (FIELD_EXP.equalsIgnoreCase(sourceType)) {
            cashflow.setExp((String) this.getModel().getValue(EXP));
            cashflow.setCashFName((String) this.getModel().getValue(EXP_DESC));
            cashflow.setDescription((String) this.getModel().getValue(EXP_DESC));
            cashflow.setSupexp((String) this.getModel().getValue(SUPVAL));
            cashflow.setSupCashName((String) this.getModel().getValue(SUPDESC));
            cashflow.setSupdescription((String) this.getModel().getValue(SUPDESC));
        }
        return cashflow;
    }

    /**
     * Registers click listeners for OK, Cancel and the six formula description fields, and
     * attaches F7 filtering to the two base-data mapping pickers. The casts require both controls
     * to be BasedataEdit fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_btnOK, Key_btnCancel, EXP_DESC, SUPDESC, MAINEXPDESCENTITY,
                SUPEXPDESCENTITY, Flex_Main_MappingExpstr, Flex_Sup_MappingExpstr);
        BasedataEdit fieldMapping = (BasedataEdit) this.getControl(Field_FiledMapping);
        fieldMapping.addBeforeF7SelectListener(this);
        BasedataEdit suppcfMapping = (BasedataEdit) this.getControl(SUPPCFMAPPING);
        suppcfMapping.addBeforeF7SelectListener(this);
    }

    /**
     * Only the first entry of the change set is read, for every property handled here. Each branch
     * keeps the panels, entries or paired fields consistent with the property that just changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        // A mode switch hides all four advanced panels and shows only the panel for the new mode.
        // For MAPPING and COMMONMAPPING, the advanced panels are then re-shown according to the
        // mapping values already in the model.
        if (prop.getName().equals(Field_SourceType)) {
            this.getView().setVisible(Boolean.FALSE, MAINADVCONAP);
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP);
            this.getView().setVisible(Boolean.FALSE, MAINADVCONAP1);
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP1);
            // toString is called on the new value, so the mode field must never be set to null.
            if (FIX.equalsIgnoreCase(change[0].getNewValue().toString())) {
                this.getView().setVisible(Boolean.TRUE, FixPanel);
                this.getView().setVisible(Boolean.FALSE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
            } else if (MAPPING.equalsIgnoreCase(change[0].getNewValue().toString())) {
                this.getView().setVisible(Boolean.TRUE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
                this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
                setVisistAble();
            } else if (COMMONMAPPING.equalsIgnoreCase(change[0].getNewValue().toString())) {
                this.getView().setVisible(Boolean.TRUE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
                this.getView().setVisible(Boolean.FALSE, EXP_PLANE);
                setFlexVisistAble();
            } else {
                this.getView().setVisible(Boolean.FALSE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
                this.getView().setVisible(Boolean.TRUE, EXP_PLANE);
            }
        } else if (prop.getName().equals(Field_FiledMapping)) {

            // A new base-data mapping replaces the main entry with one empty row per
            // fieldmapentry, then refreshes the source combo. A cleared mapping leaves the entry
            // empty, because getFieldAndNameMapping returns an empty map for null.
            DynamicObject fieldMapping = (DynamicObject) change[0].getNewValue();
            Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
            this.getModel().deleteEntryData(MAINENTRYENTITY);
            // Visibility depends only on the mapping values, so it can be refreshed before the
            // rows are built.
            setVisistAble();
            for (Map.Entry<String, String> ety : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(MAINENTRYENTITY);
                this.getModel().setValue(MAINFACTORKEY, ety.getKey(), factorRow);
                this.getModel().setValue(MAINFACTORNAME, ety.getValue(), factorRow);
            }
            fillSelectFields(MAINENTRYENTITY, Field_FiledMapping, MAINFACTORKEY, MAINFACTORSOURCE);

        } else if (prop.getName().equals(SUPPCFMAPPING)) {
            // Supplementary mapping change, handled the same way against the supplementary entry
            // and its source combo.
            DynamicObject fieldMapping = (DynamicObject) change[0].getNewValue();
            Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
            this.getModel().deleteEntryData(SUPENTRYENTITY);
            setVisistAble();
            for (Map.Entry<String, String> ety : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(SUPENTRYENTITY);
                this.getModel().setValue(SUPFACTORKEY, ety.getKey(), factorRow);
                this.getModel().setValue(SUPFACTORNAME, ety.getValue(), factorRow);
            }
            fillSelectFields(SUPENTRYENTITY, SUPPCFMAPPING, SUPFACTORKEY, SUPFACTORSOURCE);
        } else if (EXP_DESC.equalsIgnoreCase(prop.getName())) {
            // Clearing an expression description also clears its hidden value, so a stale
            // expression is not saved with an empty description.
            if (StringUtils.isBlank(change[0].getNewValue())) {
                this.getModel().setValue(EXP, "");
            }
        } else if (SUPDESC.equalsIgnoreCase(prop.getName())) {
            if (StringUtils.isBlank(change[0].getNewValue())) {
                this.getModel().setValue(SUPVAL, "");
            }
        } else if (NEWCONSTDESC.equalsIgnoreCase(prop.getName())) {
            // Clearing the new-constant description also empties the cached new-constant data.
            // This stops getVchCashflow from carrying that data into the result.
            if (StringUtils.isBlank(change[0].getNewValue())) {
                String cacheStr = this.getPageCache().get(CASHFLOWCAHCE);
                if (StringUtils.isNotBlank(cacheStr)) {
                    VchTplCashflow cashflow = SerializationUtils.fromJsonString(cacheStr, VchTplCashflow.class);
                    cashflow.setNewconstdesc("");
                    cashflow.setVchFixData(new ArrayList<>());
                    this.getPageCache().put(CASHFLOWCAHCE, SerializationUtils.toJsonString(cashflow));
                }
                this.getModel().setValue(NEWCONSTDESC, "");
            }
            // Any change to this description, blank or not, clears the chosen constant base data.
            this.getModel().setValue(Field_Const, "");
        } else if (NEWSUPPCFITEMDESC.equalsIgnoreCase(prop.getName())) {
            // Same clearing for the supplementary item: it empties the cached supplementary fixed
            // data and description, and always clears the supplementary base data.
            if (StringUtils.isBlank(change[0].getNewValue())) {
                this.getModel().setValue(NEWSUPPCFITEMDESC, "");
                String cacheStr = this.getPageCache().get(CASHFLOWCAHCE);
                if (StringUtils.isNotBlank(cacheStr)) {
                    VchTplCashflow cashflow = SerializationUtils.fromJsonString(cacheStr, VchTplCashflow.class);
                    cashflow.setNewsuppcfitemdesc("");
                    cashflow.setVchFixSuppcfData(new ArrayList<>());
                    this.getPageCache().put(CASHFLOWCAHCE, SerializationUtils.toJsonString(cashflow));
                }
                this.getModel().setValue(NEWSUPPCFITEMDESC, "");
            }
            this.getModel().setValue(SUPPCFITEM, "");
        } else if (MAINFACTORSOURCE.equalsIgnoreCase(prop.getName())) {
            // Choosing a source field clears the row's expression pair. receiveSourceExpressionSet
            // does the reverse when an expression is returned.
            if (StringUtils.isNotBlank(change[0].getNewValue())) {
                this.getModel().setValue(MAINEXPDESCENTITY, "");
                this.getModel().setValue(MAINEXPKEY, "");
            }
        } else if (SUPFACTORSOURCE.equalsIgnoreCase(prop.getName())) {
            if (StringUtils.isNotBlank(change[0].getNewValue())) {
                this.getModel().setValue(SUPEXPDESCENTITY, "");
                this.getModel().setValue(SUPEXPKEY, "");
            }
        } else if (prop.getName().equals(Flex_Main_CommonMapping)) {
            // A new flex mapping rebuilds the entry from its structure's input properties, with
            // type and name only, then loads the source combo. Clearing the mapping simply empties
            // the entry. Visibility is refreshed in both cases.
            DynamicObject newValue = (DynamicObject) change[0].getNewValue();
            if (newValue == null) {
                getModel().deleteEntryData(Flex_Main_Mapping_Entry);
            } else {
                getModel().deleteEntryData(Flex_Main_Mapping_Entry);
                Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(newValue.getLong("struc.id"));
                for (Map.Entry<Long, FlexFieldCfg> data : inputFlexProp.entrySet()) {
                    FlexFieldCfg value = data.getValue();
                    int factorRow = getModel().createNewEntryRow(Flex_Main_Mapping_Entry);
                    getModel().setValue(Flex_Main_MappingType, value.getId(), factorRow);
                    getModel().setValue(Flex_Main_MappingName, value.getName(), factorRow);
                }
                searchMainFlexComboItem();
            }
            setFlexVisistAble();
        } else if (prop.getName().equals(Flex_Sup_CommonMapping)) {
            DynamicObject newValue = (DynamicObject) change[0].getNewValue();
            if (newValue == null) {
                getModel().deleteEntryData(Flex_Sup_Mapping_Entry);
            } else {
                getModel().deleteEntryData(Flex_Sup_Mapping_Entry);
                Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(newValue.getLong("struc.id"));
                for (Map.Entry<Long, FlexFieldCfg> data : inputFlexProp.entrySet()) {
                    FlexFieldCfg value = data.getValue();
                    int factorRow = getModel().createNewEntryRow(Flex_Sup_Mapping_Entry);
                    getModel().setValue(Flex_Sup_MappingType, value.getId(), factorRow);
                    getModel().setValue(Flex_Sup_MappingName, value.getName(), factorRow);
                }
                searchSupFlexComboItem();
            }
            setFlexVisistAble();
        } else if (Flex_Main_MappingSourcefield.equals(prop.getName())) {
            // A null new value is ignored, so clearing a source field leaves the expression alone.
            // A chosen field clears the expression on the entry's current row.
            if (change[0].getNewValue() == null) {
                return;
            }
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex(Flex_Main_Mapping_Entry);
            model.setValue(Flex_Main_MappingExpstr, null, index);
            model.setValue(Flex_Main_MappingExp, null, index);
        } else if (Flex_Main_MappingExpstr.equals(prop.getName())) {
            IDataModel model = this.getModel();
            // A non-blank expression text clears the source field on the current row. A blank text
            // clears both the text and the stored expression.
            if (StringUtils.isNotBlank(change[0].getNewValue())) {
                int index = model.getEntryCurrentRowIndex(Flex_Main_Mapping_Entry);
                model.setValue(Flex_Main_MappingSourcefield, null, index);
            } else {
                int index = model.getEntryCurrentRowIndex(Flex_Main_Mapping_Entry);
                model.setValue(Flex_Main_MappingExpstr, null, index);
                model.setValue(Flex_Main_MappingExp, null, index);
            }
        } else if (Flex_Sup_MappingSourcefield.equals(prop.getName())) {
            if (change[0].getNewValue() == null) {
                return;
            }
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex(Flex_Sup_Mapping_Entry);
            model.setValue(Flex_Sup_MappingExpstr, null, index);
            model.setValue(Flex_Sup_MappingExp, null, index);
        } else if (Flex_Sup_MappingExpstr.equals(prop.getName())) {
            IDataModel model = this.getModel();
            if (StringUtils.isNotBlank(change[0].getNewValue())) {
                int index = model.getEntryCurrentRowIndex(Flex_Sup_Mapping_Entry);
                model.setValue(Flex_Sup_MappingSourcefield, null, index);
            } else {
                int index = model.getEntryCurrentRowIndex(Flex_Sup_Mapping_Entry);
                model.setValue(Flex_Sup_MappingExpstr, null, index);
                model.setValue(Flex_Sup_MappingExp, null, index);
            }
        }

    }

    /**
     * Shows the base-data mapping pickers and hides the flex ones, then shows each advanced panel
     * when its mapping is set. The last check overrides the first two when no supplementary
     * mapping is chosen. For example: main unset with sup set shows only the sup panel; main set
     * with sup unset shows only the main panel; both unset shows only the main panel.
     */
    private void setVisistAble() {
        this.getView().setVisible(Boolean.FALSE, Flex_Main_CommonMapping, Flex_Sup_CommonMapping);
        this.getView().setVisible(Boolean.TRUE, Field_FiledMapping, SUPPCFMAPPING);
        if (null != this.getModel().getValue(Field_FiledMapping)) {
            this.getView().setVisible(Boolean.TRUE, MAINADVCONAP);
        } else {
            this.getView().setVisible(Boolean.FALSE, MAINADVCONAP);
        }
        if (null != this.getModel().getValue(SUPPCFMAPPING)) {
            this.getView().setVisible(Boolean.TRUE, SUPADVCONAP);
        } else {
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP);
        }
        if (null == this.getModel().getValue(SUPPCFMAPPING)) {
            this.getView().setVisible(Boolean.TRUE, MAINADVCONAP);
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP);
        }
    }

    /**
     * Flex counterpart of setVisistAble. It shows the flex pickers, hides the base-data pickers
     * and their panels, and applies the same override when the supplementary flex mapping is
     * unset.
     */
    private void setFlexVisistAble() {
        this.getView().setVisible(Boolean.TRUE, Flex_Main_CommonMapping, Flex_Sup_CommonMapping);
        this.getView().setVisible(Boolean.FALSE, MAINADVCONAP, SUPADVCONAP, Field_FiledMapping, SUPPCFMAPPING);
        if (null != this.getModel().getValue(Flex_Main_CommonMapping)) {
            this.getView().setVisible(Boolean.TRUE, MAINADVCONAP1);
        } else {
            this.getView().setVisible(Boolean.FALSE, MAINADVCONAP1);
        }
        if (null != this.getModel().getValue(Flex_Sup_CommonMapping)) {
            this.getView().setVisible(Boolean.TRUE, SUPADVCONAP1);
        } else {
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP1);
        }
        if (null == this.getModel().getValue(Flex_Sup_CommonMapping)) {
            this.getView().setVisible(Boolean.TRUE, MAINADVCONAP1);
            this.getView().setVisible(Boolean.FALSE, SUPADVCONAP1);
        }
    }

    /**
     * Maps each fieldmapentry's entityid to its fieldname. A null mapping or a null entry
     * collection yields an empty map, and a repeated entityid keeps the last fieldname.
     */
    private Map<String, String> getFieldAndNameMapping(DynamicObject fieldMapping) {
        Map<String, String> fieldMap = new HashMap<String, String>(10);
        if (fieldMapping != null) {
            DynamicObjectCollection fieldMapEntry = fieldMapping.getDynamicObjectCollection("fieldmapentry");
            if (fieldMapEntry != null) {
                for (DynamicObject mapEntry : fieldMapEntry) {
                    fieldMap.put(mapEntry.getString("entityid"), mapEntry.getString("fieldname"));
                }

            }

        }
        return fieldMap;
    }

    /**
     * Builds the source entity's field tree for formula editing, including entry entities and ids,
     * and caches its JSON under EXP_DESC with the non-field nodes under NON_FIELDS. A null entity
     * type caches an empty string instead, so no tree is offered.
     */
    private void fillAcctItemExprFields(MainEntityType srcMainET) {
        if (srcMainET == null) {
            this.getPageCache().put(EXP_DESC, "");

        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Formula);
            option.setIncludeID(true);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(EXP_DESC, toJson);
        }
    }

    /**
     * Opens the formula dialog modally. It passes the current value and description of the given
     * field pair wrapped as a Formula VchTplExpression, along with the cached field tree, the
     * source entity and the function types. The close callback uses the description key, which
     * closedCallBack maps back to the same field pair.
     */
    private void showFormulaForm(String desc, String val) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormulaFormID);
        String expression = (String) this.getModel().getValue(val);
        String descFldValue = (String) this.getModel().getValue(desc);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        // The description is stored under the default language only.
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);

        String formulaJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        // For example, opening from the expdesc field sends "ai_formula-expdesc" as the button
        // key.
        showParameter.setCustomParam("ai_button_key", FormulaFormID + "-" + desc);
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treenodes", this.getPageCache().get(EXP_DESC));
        CacheBuildTree.setBuildByType(showParameter, this.getPageCache());
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(BILLENTITYNUMBER);
        boolean isEvent = (boolean) this.getView().getFormShowParameter().getCustomParam(ISEVENT);
        showParameter.getCustomParams().put("entitynumber", sourceBill);
        showParameter.getCustomParams().put("isevent", isEvent);

        // Function types are serialized to XML once per page and then reused from the page cache.
        // Which set is loaded depends on isevent: "event" when it is true, "type" otherwise.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, desc));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Dispatches each dialog result by the action id, which is always the key of the description
     * field that opened the dialog. Each key is paired with the value field to write.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (EXP_DESC.equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, EXP_DESC, EXP);
        } else if (SUPDESC.equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, SUPDESC, SUPVAL);
        } else if (MAINEXPDESCENTITY.equalsIgnoreCase(actionId)) {
            receiveSourceExpressionSet(closedCallBackEvent, MAINEXPDESCENTITY, MAINEXPKEY);
        } else if (SUPEXPDESCENTITY.equalsIgnoreCase(actionId)) {
            receiveSourceExpressionSet(closedCallBackEvent, SUPEXPDESCENTITY, SUPEXPKEY);
        } else if (NEWCONSTDESC.equalsIgnoreCase(actionId)) {
            receiveCashflowExpressionSet(closedCallBackEvent, NEWCONSTDESC);
        } else if (NEWSUPPCFITEMDESC.equalsIgnoreCase(actionId)) {
            receiveCashflowExpressionSet(closedCallBackEvent, NEWSUPPCFITEMDESC);
        } else if (Flex_Main_MappingExpstr.equalsIgnoreCase(actionId)) {
            receiveSourceExpressionSet(closedCallBackEvent, Flex_Main_MappingExpstr, Flex_Main_MappingExp);
        } else if (Flex_Sup_MappingExpstr.equalsIgnoreCase(actionId)) {
            receiveSourceExpressionSet(closedCallBackEvent, Flex_Sup_MappingExpstr, Flex_Sup_MappingExp);
        }
    }

    /**
     * A null return changes nothing, and a blank string clears the description. Otherwise the
     * returned configuration replaces the whole cache entry and the matching new description is
     * shown. Because the whole object is cached, the fixed data for the other item is also taken
     * from the dialog's result.
     */
    private void receiveCashflowExpressionSet(ClosedCallBackEvent closedCallBackEvent, String name) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnData)) {
                this.getModel().setValue(name, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnData, VchReturnData.class);
                VchTplCashflow vchTplCashflow = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
                if (NEWCONSTDESC.equalsIgnoreCase(name)) {
                    this.getModel().setValue(NEWCONSTDESC, vchTplCashflow.getNewconstdesc());
                    this.getPageCache().put(CASHFLOWCAHCE, SerializationUtils.toJsonString(vchTplCashflow));
                } else if (NEWSUPPCFITEMDESC.equalsIgnoreCase(name)) {
                    this.getModel().setValue(NEWSUPPCFITEMDESC, vchTplCashflow.getNewsuppcfitemdesc());
                    this.getPageCache().put(CASHFLOWCAHCE, SerializationUtils.toJsonString(vchTplCashflow));
                }
            }
        }
    }


    /**
     * Writes back an expression chosen for an entry row. A blank return clears both fields.
     * Otherwise the expression goes to the value field and its trimmed translated text goes to the
     * description. For the base-data factor entries, the source field is cleared first so that a
     * row does not carry both.
     */
    private void receiveSourceExpressionSet(ClosedCallBackEvent closedCallBackEvent, String desc, String val) {
        if (null != closedCallBackEvent.getReturnData()) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnData)) {
                this.getModel().setValue(desc, "");
                this.getModel().setValue(val, "");
                return;
            }
            // These setValue calls pass no row index.
            if (MAINEXPKEY.equals(val)) {
                this.getModel().setValue(MAINFACTORSOURCE, "");
            } else if (SUPEXPKEY.equals(val)) {
                this.getModel().setValue(SUPFACTORSOURCE, "");
            }
            VchReturnData vchData = SerializationUtils.fromJsonString(returnData, VchReturnData.class);
            VchTplExpression vchTplExp = SerializationUtils.fromJsonString(vchData.getDataStr(), VchTplExpression.class);
            this.getModel().setValue(val, vchTplExp.getExpression());
            String sourcefieldDesc = StringUtils.isNotEmpty(vchTplExp.getExprTran()) ? vchTplExp.getExprTran().trim() : "";
            this.getModel().setValue(desc, sourcefieldDesc);
        }
    }

    /**
     * For the header expression fields, the returned description is preferred, and the translated
     * expression text is used only when the description is empty.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String desc, String val) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnData)) {
                this.getModel().setValue(val, "");
                this.getModel().setValue(desc, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnData, VchReturnData.class);
                VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(val, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isEmpty(desp)) {
                    desp = filterObj.getExprTran();
                }
                this.getModel().setValue(desc, desp);
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParameter.getListFilterParameter();
        String key = edit.getKey();
        switch (key) {
            case "fieldmapping":
                // Limits the F7 list to mappings of this org whose destination base data is the
                // cash flow item entity and that are enabled. The "fieldmapping" and
                // "suppcfmapping" controls register this listener in registerListener.
                filterParam.getQFilters().add(getFieldMapFilter());
                break;
            case "suppcfmapping":
                // The supplementary picker gets the same filter as the main one.
                filterParam.getQFilters().add(getFieldMapFilter());
            default:
                break;
        }
    }

    /**
     * Loads the given combo with the source bill fields that can feed the entry's factors. The
     * entity ids are the factor keys present in the entry; keys whose fieldmapentry datatype is
     * "1" are replaced by bos_assistantdata_detail. For example, keys {A, B} where only B has
     * datatype "1" give {A, bos_assistantdata_detail}. Does nothing when the sourcebill param is
     * blank.
     */
    private void fillSelectFields(String entryentity, String fieldmapping, String souceKey, String selectKey) {
        String sourceBill = (String) getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isBlank(sourceBill)) {
            return;
        }
        Set<String> entityIds = getMainEntityIds(entryentity, souceKey);
        // The replacement is skipped when the target combo is one of the flex source fields.
        if (!Flex_Main_MappingSourcefield.equals(selectKey) && !Flex_Sup_MappingSourcefield.equals(selectKey)) {
            Set<String> assEntityIds = getAssEntityIDs(fieldmapping);
            if (assEntityIds.size() > 0) {
                entityIds.removeAll(assEntityIds);
                entityIds.add("bos_assistantdata_detail");
            }
        }

        // Here isevent is parsed from its string form, so a missing param reads as false rather
        // than failing on unboxing.
        boolean isevent = Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam(ISEVENT) + "");
        MainEntityType srcMainEntityType = null;
        if (isevent) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        } else {
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        }
        List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, srcMainEntityType, true, true, true);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl(selectKey);
        fieldEditor.setComboItems(items);
    }

    /**
     * Collects the distinct non-empty values of the given column across all rows of the entry. The
     * set is sized to the row count.
     */
    private Set<String> getMainEntityIds(String entryentity, String souceKey) {
        int rowCount = this.getModel().getEntryRowCount(entryentity);
        Set<String> entityIds = new HashSet<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) this.getModel().getValue(souceKey, row);
            if (StringUtils.isNotEmpty(factorKey)) {
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }

    /**
     * Returns the entityid of every fieldmapentry of the mapping currently in the model whose
     * datatype is "1". An unset mapping gives an empty set.
     */
    private Set<String> getAssEntityIDs(String fieldmapping) {
        Set<String> fieldSet = new HashSet<>(5);
        DynamicObject acctMapping = (DynamicObject) this.getModel().getValue(fieldmapping);
        if (acctMapping != null) {
            DynamicObjectCollection fieldMapEntry = acctMapping.getDynamicObjectCollection("fieldmapentry");
            if (fieldMapEntry != null) {
                for (DynamicObject mapEntry : fieldMapEntry) {
                    if ("1".equals(mapEntry.getString("datatype"))) {
                        fieldSet.add(mapEntry.getString("entityid"));
                    }
                }
            }
        }
        return fieldSet;
    }

    /**
     * Opens the constant or supplementary-item dialog modally. It forwards the button key,
     * template cache key, tree nodes and isevent from this form's own params, plus the cached
     * configuration JSON. getFormShowParameter throws when no sourcebill param is set, so the
     * dialog then never opens. The callback key is the description field, which
     * receiveCashflowExpressionSet handles.
     */
    private void showFormulaFormFix(String expconDesc, String cashflowJson) {
        FormShowParameter showParameter = this.getFormShowParameter();
        if (NEWCONSTDESC.equalsIgnoreCase(expconDesc)) {
            showParameter.setFormId(CONST_FORMID);
        } else if (NEWSUPPCFITEMDESC.equals(expconDesc)) {
            showParameter.setFormId(SUPPCFITEM_FORMID);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
        showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam(ISEVENT));
        showParameter.getCustomParams().put(CacheKey_VchCashflowJson, cashflowJson);
        CloseCallBack closeCallBack = new CloseCallBack(this, expconDesc);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Builds fresh show parameters carrying the source bill under three keys. It throws
     * KDBizException with a localized message when sourcebill is blank.
     */
    private FormShowParameter getFormShowParameter() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isBlank(sourceBill)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6765\u6e90\u5355\u636e\u3002", "CashflowitemEdit_5", "fi-ai-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billEntityNumber", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCustomParam("sourcebill", sourceBill);
        return showParameter;
    }

    /**
     * Works out which source entities can supply the main flex mapping's input properties, then
     * loads their source bill fields into the main flex source combo. Base properties add their
     * referenced entity, assistant properties add the assistant data entity, and account tables
     * add bd_accountview. String and value-set properties add nothing. Assistant dimensions are
     * resolved through bd_asstacttype by their field numbers.
     */
    protected void searchMainFlexComboItem() {
        Object mappingObj = this.getModel().getValue(Flex_Main_CommonMapping);
        if (mappingObj != null) {
            Map<Long, FlexFieldCfg> flexProp = FlexMappingCommonUtil.getInputFlexProp(((DynamicObject) mappingObj).getLong("struc.id"));
            Set<String> entityIds = new HashSet<>(flexProp.size());
            Set<String> flexNumber = new HashSet<>(flexProp.size());
            for (FlexFieldCfg fcg : flexProp.values()) {
                DataValueTypeEnum dataType = fcg.getDataType();
                if (DataValueTypeEnum.BaseProp == dataType) {
                    entityIds.add(fcg.getRefEntity());
                } else if (DataValueTypeEnum.AssistProp == dataType) {
                    entityIds.add("bos_assistantdata_detail");
                } else if (DataValueTypeEnum.String == dataType || DataValueTypeEnum.FahValueSet == dataType) {
                    // plain text and value-set types need no source entity
                } else if (DataValueTypeEnum.Kingdee_AccountTable == dataType) {
                    entityIds.add("bd_accountview");
                } else if (DataValueTypeEnum.Kingdee_AcctAssistDim == dataType) {
                    flexNumber.add(fcg.getRefFieldNum());
                }
            }
            if (!flexNumber.isEmpty()) {
                // For each queried assistant type, valuetype "1" adds the primary key of its
                // valuesource as an entity id, and valuetype "2" adds the assistant data entity.
                // Other valuetypes add nothing.
                DynamicObjectCollection query = QueryServiceHelper.query("bd_asstacttype", "valuetype,valuesource,assistanttype", new QFilter("number", "in", flexNumber).toArray());
                if (!query.isEmpty()) {
                    for (DynamicObject dobj : query) {
                        Object valuetype = dobj.get("valuetype");
                        if ("1".equals(valuetype)) {
                            String sourceBillName = dobj.getDynamicObject("valuesource").getPkValue().toString();
                            entityIds.add(sourceBillName);
                        } else if ("2".equals(valuetype)) {
                            entityIds.add("bos_assistantdata_detail");
                        }
                    }
                }
            }
            searchComboItem(entityIds, Flex_Main_MappingSourcefield, false);
        }
    }

    /**
     * Supplementary counterpart of searchMainFlexComboItem. It reads the supplementary flex
     * mapping and fills the supplementary flex source combo.
     */
    protected void searchSupFlexComboItem() {
        Object mappingObj = this.getModel().getValue(Flex_Sup_CommonMapping);
        if (mappingObj != null) {
            Map<Long, FlexFieldCfg> flexProp = FlexMappingCommonUtil.getInputFlexProp(((DynamicObject) mappingObj).getLong("struc.id"));
            Set<String> entityIds = new HashSet<>(flexProp.size());
            Set<String> flexNumber = new HashSet<>(flexProp.size());
            for (FlexFieldCfg fcg : flexProp.values()) {
                DataValueTypeEnum dataType = fcg.getDataType();
                if (DataValueTypeEnum.BaseProp == dataType) {
                    entityIds.add(fcg.getRefEntity());
                } else if (DataValueTypeEnum.AssistProp == dataType) {
                    entityIds.add("bos_assistantdata_detail");
                } else if (DataValueTypeEnum.String == dataType || DataValueTypeEnum.FahValueSet == dataType) {
                    // plain text and value-set types need no source entity
                } else if (DataValueTypeEnum.Kingdee_AccountTable == dataType) {
                    entityIds.add("bd_accountview");
                } else if (DataValueTypeEnum.Kingdee_AcctAssistDim == dataType) {
                    flexNumber.add(fcg.getRefFieldNum());
                }
            }

            if (!flexNumber.isEmpty()) {
                DynamicObjectCollection query = QueryServiceHelper.query("bd_asstacttype", "valuetype,valuesource,assistanttype", new QFilter("number", "in", flexNumber).toArray());
                if (!query.isEmpty()) {
                    for (DynamicObject dobj : query) {
                        Object valuetype = dobj.get("valuetype");
                        if ("1".equals(valuetype)) {
                            String sourceBillName = dobj.getDynamicObject("valuesource").getPkValue().toString();
                            entityIds.add(sourceBillName);
                        } else if ("2".equals(valuetype)) {
                            entityIds.add("bos_assistantdata_detail");
                        }
                    }
                }
            }
            searchComboItem(entityIds, Flex_Sup_MappingSourcefield, false);
        }

    }

    /**
     * Resolves the source entity type in the same way as fillSelectFields, then loads the fields
     * of the given entities into the combo. When isAutoSetValue is true and exactly two items come
     * back, the item at index 1 is selected and written to the model.
     */
    private void searchComboItem(Set<String> entityIds, String key, boolean isAutoSetValue) {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        // Here isevent is unboxed directly, before the sourcebill check, so the param must be
        // present whenever flex combo items are loaded.
        boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam(ISEVENT);
        if (StringUtils.isBlank(sourceBill)) {
            return;

        }
        MainEntityType srcMainEntityType = null;
        if (isevent) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));

        } else {
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        }
        List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, srcMainEntityType, true, true, true);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl(key);
        fieldEditor.setComboItems(items);
        int setDefValSize = 2;
        if (items.size() == setDefValSize && isAutoSetValue) {
            fieldEditor.selectedStore(items.get(setDefValSize - 1));
            this.getModel().setValue(key, items.get(setDefValSize - 1).getValue());
        }
    }

    /**
     * Returns the first message for a flex row that has a mapping type but neither a source field
     * nor a stored expression, checking the main entry before the supplementary one. Returns null
     * when all rows pass. Unlike the factor entries, these rows are judged by the stored
     * expression value rather than its display text.
     */
    private String checkFlexmappingEntry() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Main_Mapping_Entry);
        for (DynamicObject entry : entryEntity) {
            Object mappingType = entry.get(Flex_Main_MappingType);
            Object mappingExp = entry.get(Flex_Main_MappingExp);
            Object mappingSourceField = entry.get(Flex_Main_MappingSourcefield);
            if (StringUtils.isNotBlank(mappingType) && StringUtils.isBlank(mappingSourceField) && StringUtils.isBlank(mappingExp)) {
                return ResManager.loadKDString("\u8bf7\u68c0\u67e5\u4e3b\u8868\u9879\u76ee\u5b57\u6bb5\u4e1a\u8d22\u6620\u5c04\u6570\u636e\u6620\u5c04\u5173\u7cfb\uff0c\u6620\u5c04\u6e90\u4e0d\u4e3a\u7a7a\uff0c\u800c\u6765\u6e90\u5b57\u6bb5\u6216\u8005\u8868\u8fbe\u5f0f\u4e3a\u7a7a\u3002",
                        "CashflowitemEdit_3", "fi-ai-formplugin", new Object[0]);
            }
        }
        DynamicObjectCollection entryEntity_sup = getModel().getEntryEntity(Flex_Sup_Mapping_Entry);
        for (DynamicObject entry : entryEntity_sup) {
            Object mappingType = entry.get(Flex_Sup_MappingType);
            Object mappingExp = entry.get(Flex_Sup_MappingExp);
            Object mappingSourceField = entry.get(Flex_Sup_MappingSourcefield);
            if (StringUtils.isNotBlank(mappingType) && StringUtils.isBlank(mappingSourceField) && StringUtils.isBlank(mappingExp)) {
                return ResManager.loadKDString("\u8bf7\u68c0\u67e5\u8865\u5145\u8d44\u6599\u5b57\u6bb5\u4e1a\u8d22\u6620\u5c04\u6570\u636e\u6620\u5c04\u5173\u7cfb\uff0c\u6620\u5c04\u6e90\u4e0d\u4e3a\u7a7a\uff0c\u800c\u6765\u6e90\u5b57\u6bb5\u6216\u8005\u8868\u8fbe\u5f0f\u4e3a\u7a7a\u3002",
                        "CashflowitemEdit_4", "fi-ai-formplugin", new Object[0]);
            }
        }

        return null;
    }

}
