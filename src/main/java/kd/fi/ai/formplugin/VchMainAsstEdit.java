/*
 * Converts between an accounting-dimension editor form and a dimension template object in both
 * directions. getVchTempAssts reads three entry grids (dimension items, dimension factors and flex
 * mappings) and validates each row. On the first invalid row it shows a message and returns null,
 * discarding what it has built. setVchTempAssts does the reverse: it loads the referenced base
 * data for each item and appends new rows to the grids. A flex mapping row survives
 * getVchTempAssts only if its mapping type belongs to a flex structure referenced by some item
 * row, which ties the third grid to the first.
 */
package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

/**
 * 核算维度维护界面控制类
 */
public class VchMainAsstEdit extends AbstractVchAsstEdit {
    /**
     * Records item rows that fail to load in setVchTempAssts.
     */
    private static final Log logger = LogFactory.getLog(VchMainAsstEdit.class);

    @Override
    public AbstractVchTplAsst transToIVchTplAsst(String json) {

        // Stored JSON is read as VchTplAsst, while getVchTempAssts builds a VchTplMainAsst;
        // callers see only the abstract type.
        return (AbstractVchTplAsst) SerializationUtils.fromJsonString(json, VchTplAsst.class);
    }

    @Override
    public AbstractVchTplAsst getVchTempAssts() {

        AbstractVchTplAsst asst = new VchTplMainAsst();

        //核算项目分录
        DynamicObjectCollection subentrys = this.getModel().getEntryEntity("asstitemsubentry");

        // Flex field configs keyed by id, gathered from every flex mapping on the item rows; the
        // flex mapping grid is later filtered against this map and takes its parent ids from it.
        Map<Long, FlexFieldCfg> allFlexFieldCol = new HashMap<>(subentrys.size());
        for (DynamicObject subentry : subentrys) {
            VchTplMainItemMap item = new VchTplMainItemMap();

            DynamicObject assttype = subentry.getDynamicObject("assttype"); // 核算项目

            // Rows without a dimension type are skipped before any validation, so they never
            // trigger the single-source check.
            if (null == assttype) {
                continue;
            }
            item.setItemClass(assttype.getPkValue().toString()); // 核算项目Id

            item.setItemName(assttype.getString("name")); // 核算项目名

            // Value type "1" stores the value source id as the item number and "2" the assistant
            // type number; any other value leaves number and type unset.
            if ("1".equals(assttype.getString("valuetype"))) {
                item.setItemNumber(assttype.getString("valuesource.id")); // 数据来源
                item.setItemType("1");
            } else if ("2".equals(assttype.getString("valuetype"))) {
                item.setItemNumber(assttype.getString("assistanttype.number")); // 辅助资料类别
                item.setItemType("2");
            }

            item.setSourceFieldKey(subentry.getString("asstbillfield"));//数据来源字段

            String fixedid = subentry.getString("asstfixedid");
            item.setConstType(Long.class.getName());
            // An empty asstfixedid makes the typed text in asstfixed the constant, typed String;
            // otherwise the id is used, typed Long, e.g. id "123" gives constant "123" of type
            // Long.
            if (StringUtils.isEmpty(fixedid)) {
                fixedid = subentry.getString("asstfixed");
                item.setConstType(String.class.getName());
            }
            item.setConstValue(fixedid);//常量值
            item.setConstName(subentry.getString("asstfixed"));//常量名称

            item.setExp(subentry.getString("asstfieldexp"));
            item.setExpDesc(subentry.getString("asstfieldexpdesc"));
            item.setVchTplAgrssName(subentry.getString("asstexpdesc"));

            Object flexMapping = subentry.get("flexmapping");
            if (flexMapping != null) {
                item.setFlexMappingid(((DynamicObject)flexMapping).getLong("id"));
                // putAll merges the fields of each referenced structure, so a later structure
                // overwrites configs with the same id.
                allFlexFieldCol.putAll(FlexMappingCommonUtil.getInputFlexProp(((DynamicObject)flexMapping).getLong("struc.id")));
            }
            // 辅助项目行分录_多录入
            String asstExp = subentry.getString("asstexp");

            if (!StringUtils.isEmpty(asstExp)) {
                // asstexp holds the multi-entry aggregation as VchTplAgrss JSON.
                VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(asstExp, VchTplAgrss.class);
                item.setVchTplAgrss(vchTplAgrss);
            }
            //维度映射表id字段
            DynamicObject asstmap = subentry.getDynamicObject("asstmap");
            if (asstmap != null) {
            	item.setAsstDimMapID(asstmap.getLong("id"));
			}
            // 多种取值方式同时设置时做出提示，仅允许设置一项
            int i = 0;
            //数据源字段
            if (StringUtils.isNotEmpty(item.getSourceFieldKey())) {
                // Counts the value sources set on the row: source field, constant name, dimension
                // map, formula and flex mapping.
                i++;
            }
            //常量
            if (StringUtils.isNotEmpty(item.getConstName().trim())) {
                i++;
            }
            //核算维度映射表
            if (0L != item.getAsstDimMapID()) {
                i++;
            }
            //公式
            if (StringUtils.isNotEmpty(item.getExp().trim())) {
                i++;
            }
            //业财映射表
            if (0L != item.getFlexMappingid()) {
                i++;
            }
            // 若超过一项取值方式，则弹出提示，终止流程
            if (i > 1) {
                // A row with both a source field and a formula counts 2, so the message names that
                // dimension and the method returns null, dropping all items gathered so far.
                this.getView().showMessage(
                        String.format(ResManager.loadKDString("核算维度 [%s] 取值来源只能选择一项！", "VchMainAsstEdit_0",
                                "fi-ai-formplugin", new Object[0]), assttype.getString("name")));
                return null;
            }

            // Only rows that pass the single-source check are added.
            asst.getItemClassMaps().add(item);
        }

        // 核算维度影响因素 分录.
        DynamicObjectCollection asstFactorSubentrys = this.getModel().getEntryEntity("asstfactorentity");
        for (DynamicObject asstFactorSubentry : asstFactorSubentrys) {
            VchTplAsstDimFactorSource factor = new VchTplAsstDimFactorSource();

            String factorType = (String) asstFactorSubentry.getString("ffactorkey_assttype");
            // The factor type and key come from the row's factor columns; a null key means the row
            // carries no factor.
            factor.setDataType(factorType);

            String factorKey = (String) asstFactorSubentry.getString("ffactorkey_asst");
            factor.setFactorKey(factorKey);

            factor.setFactorName(asstFactorSubentry.getString("ffactorname_asst"));

            factor.setSourceFieldKey(asstFactorSubentry.getString("ffactorsource_asst"));
            factor.setEntityExp(asstFactorSubentry.getString("expdescentity"));
            // setVchTempAssts writes these two values back to the same columns, so the pairing
            // survives a round trip.
            factor.setEntityExpDesc(asstFactorSubentry.getString("expvalentity"));

            // 核算维度影响因素逻辑校验：是否有且只填写了一个影响因素参数字段的值
            int i = 0;
            if (StringUtils.isNotEmpty(factor.getSourceFieldKey())) {
                i++;
            }
            if (StringUtils.isNotEmpty(factor.getEntityExp().trim())) {
                i++;
            }
            if (factorKey != null) {
                // Exactly one of source field and entity expression must be set, and only rows
                // with a factor key are checked or kept; with both set i is 2, the message shows
                // and null is returned.
                if (i != 1) {
                    this.getView().showMessage(ResManager.loadKDString(
                            "核算维度影响因素不为空，请只选择一项取值方式", "VchMainAsstEdit_2",
                            "fi-ai-formplugin", new Object[0]));
                    return null;
                }
                asst.getAsstFactors().add(factor);
            }
        }

        // 业财映射 分录.
        DynamicObjectCollection flexMappingSubentrys = this.getModel().getEntryEntity("flexmappingentry");

        // 业财核算维度
        for (DynamicObject data : flexMappingSubentrys) {
            // Rows whose mapping type belongs to no structure referenced above are skipped, so
            // removing a flex mapping from every item row also drops its grid rows from the
            // result.
            FlexFieldCfg flexFieldCfg = allFlexFieldCol.get(data.getLong("mappingtype"));
            if (flexFieldCfg == null) {
                continue;
            }

            // 判断是否选择数据填写类型
            if (StringUtils.isNotBlank(data.get("mappingtype"))
                    && StringUtils.isBlank(data.get("sourcefield"))
                    && StringUtils.isBlank(data.get("mappingexp"))) {
                getView().showMessage(ResManager.loadKDString(
                        "业财映射数据来源取值为空，请选择一项取值方式。", "VchMainAsstEdit_3",
                        "fi-ai-formplugin", new Object[0]));
                return null;
            }

            VchSingleFlexMapping singleData = new VchSingleFlexMapping();
            singleData.setIsmustInput(data.getBoolean("ismustinput"));
            singleData.setMappingexp(data.getString("mappingexp"));
            singleData.setMappingexpstr(data.getString("mappingexpstr"));
            singleData.setMappingName(data.getString("mappingname"));
            singleData.setMappingType(data.getLong("mappingtype"));
            // The parent id comes from the structure config found above, not from the grid row.
            singleData.setParentIds(flexFieldCfg.get__parent().getId());
            singleData.setSourceField(data.getString("sourcefield"));

            asst.getFlexMappingItem().addDataCol(singleData);
        }

        return asst;
    }

    @Override
    public void setVchTempAssts(AbstractVchTplAsst vchMainTempAsst) {

        //核算项目分录
        AbstractVchTplAsst vchTempAsst = vchMainTempAsst;
        // New rows are built from the entry's item type and appended, so existing grid rows are
        // kept.
        EntryProp asstItemEntryProp = (EntryProp) this.getModel().getDataEntityType().getProperty("asstitemsubentry");
        for (AbstractVchTplItemMap item : vchTempAsst.getItemClassMaps()) {

            DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());
            String itemPK = item.getItemClass();

            try {

                // Any exception in this block is logged and the whole row is skipped, while the
                // remaining items still load.
                DynamicObject assitem = BusinessDataServiceHelper.loadSingle(itemPK, "bd_asstacttype");
                newRow.set("assttype", assitem);

                newRow.set("asstbillfield", item.getSourceFieldKey());
                newRow.set("asstfixed", item.getConstName());
                newRow.set("asstfixedid", item.getConstValue());

                newRow.set("asstfieldexp", item.getExp());
                newRow.set("asstfieldexpdesc", item.getExpDesc());
                newRow.set("asstexpdesc", item.getVchTplAgrssName());
                // The aggregation object is serialized back into the asstexp JSON column that
                // getVchTempAssts parses.
                newRow.set("asstexp", SerializationUtils.toJsonString(item.getVchTplAgrss()));

                // 业财映射维护
                if (item.getFlexMappingid() != 0L) {
                    DynamicObject valMapping = BusinessDataServiceHelper.loadSingle(
                            item.getFlexMappingid(), "fah_valmap_typenew");
                    newRow.set("flexmapping", valMapping);
                    // Passes the mapping's structure id to setFlexMappingPageCache of the base
                    // class, matching the struc.id that getVchTempAssts uses to gather field
                    // configs.
                    setFlexMappingPageCache(valMapping.getLong("struc.id"));
                }

                long asstDimMapID = item.getAsstDimMapID();
                // A zero id means no dimension map was set, as in the single-source count.
                if (asstDimMapID != 0) {
					DynamicObject ai_asstdimmaptype = BusinessDataServiceHelper.loadSingle(asstDimMapID,
							"ai_asstdimmaptype");
					newRow.set("asstmap", ai_asstdimmaptype);
				}
                this.getModel().createNewEntryRow("asstitemsubentry", newRow);
            } catch (Exception e) {
                logger.error(e);
            }
        }

        //核算维度影响因素 分录.
        EntryProp asstFactorEntryProp = (EntryProp) this.getModel().getDataEntityType().getProperty("asstfactorentity");

        for (VchTplAsstDimFactorSource factorSrc : vchTempAsst.getAsstFactors()) {
            DynamicObject newRow = new DynamicObject(
                    asstFactorEntryProp.getDynamicCollectionItemPropertyType());
            // Factor rows are copied field for field, with no base-data lookup, so they cannot
            // fail the way item rows can.
            newRow.set("ffactorkey_assttype", factorSrc.getDataType());
            newRow.set("ffactorkey_asst", factorSrc.getFactorKey());

            newRow.set("ffactorname_asst", factorSrc.getFactorName());
            newRow.set("ffactorsource_asst", factorSrc.getSourceFieldKey());
            newRow.set("expdescentity", factorSrc.getEntityExp());
            newRow.set("expvalentity", factorSrc.getEntityExpDesc());
            this.getModel().createNewEntryRow("asstfactorentity", newRow);
        }

        // 业财映射 分录.
        EntryProp flexMappingEntryProp = (EntryProp) this.getModel().getDataEntityType()
                .getProperty("flexmappingentry");

        // 业财核算维度
        for (VchSingleFlexMapping singleData : vchMainTempAsst.getFlexMappingItem().getDataCol()) {

            DynamicObject newRow = new DynamicObject(
                    flexMappingEntryProp.getDynamicCollectionItemPropertyType());
            // The mapping type is stored as the raw long id that getVchTempAssts looks up in its
            // config map.
            newRow.set("mappingtype", singleData.getMappingType());
            newRow.set("ismustinput", singleData.isIsmustInput());
            newRow.set("mappingexp", singleData.getMappingexp());
            newRow.set("mappingexpstr", singleData.getMappingexpstr());
            newRow.set("sourcefield", singleData.getSourceField());
            newRow.set("mappingname", singleData.getMappingName());

            this.getModel().createNewEntryRow("flexmappingentry", newRow);
        }

        // Runs after all three grids are filled, so the base class sees the complete flex mapping
        // rows.
        searchFlexComboItem();
    }
}
