/*
 * Adds columns to an entry grid at run time for rule dimension fields and accounting dimension
 * fields, both on the form view and in the entity model. On the view side, a field appearance
 * object is built per field, turned into a runtime control and appended to the grid. On the model
 * side, rebuildEntityType strips earlier dynamic properties and clones the template properties
 * basefactorshow, asstfactorshow and accfieldshow for each new column. It then adds a companion
 * _id property for the referenced key and rebuilds the property index. Column keys and property
 * names both come from getFieldKey, so the two sides line up by that key.
 */
package kd.fi.ai.util;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.ext.fi.metadata.field.AccountField;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.ai.formplugin.AcctTableField;
import kd.fi.ai.formplugin.DSField;

/**
 * 动态创建表单的视图和模型的工具类
 */
public class DynamicModifyViewAndModelUtil {

    /**
     * The form holding assistant data entries. It serves as the base entity of assistant columns
     * and as the entity whose primary key type decides their _id property.
     */
    private final static String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    /**
     * 创建列表控件的字段列的view控件
     *
     * @param view    表单视图
     * @param entryKey    分录key
     * @param dsFieldList     维度信息
     * @param acctFieldList     核算维度信息
     */
    public static void createDynamicFieldEdit(IFormView view, String entryKey, List<DSField> dsFieldList, List<AcctTableField> acctFieldList) {
        // 创建表格控件属性
        EntryAp entryAp = createDynamicEntryAp(entryKey, dsFieldList, acctFieldList);

        // 在动态表格里面创建动态列
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryKey);
        // Building the runtime container yields the controls for the field aps in list order. Each
        // control is bound to the view before it joins the grid's items.
        List<Control> entryFieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();

        for (Control fieldEdit : entryFieldEdits) {
            fieldEdit.setView(view);
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 创建列表控件字段的对应的ap
     *
     * @param entryKey    分录key
     * @param dsFieldList     维度信息
     * @param acctFieldList     核算维度信息
     */
    public static EntryAp createDynamicEntryAp(String entryKey, List<DSField> dsFieldList, List<AcctTableField> acctFieldList) {
        // Dimension columns come first and accounting columns after, because the accounting ap's
        // items are appended to the dimension ap. The accounting ap itself is then dropped.
        EntryAp entryAp = createDynamicDsEntryAp(entryKey, dsFieldList);
        EntryAp acctEntryAp = createDynamicAcctEntryAp(entryKey, acctFieldList);
        entryAp.getItems().addAll(acctEntryAp.getItems());
        return entryAp;
    }

    /**
     * 创建列表控件字段的对应的ap
     *
     * @param entryKey    分录key
     * @param dsFieldList    维度字段list
     */
    private static EntryAp createDynamicDsEntryAp(String entryKey, List<DSField> dsFieldList) {
        EntryAp entryAp = new EntryAp();

        entryAp.setKey(entryKey);

        // Shared display format: the number, then the name of the referenced record.
        String displayProp = "number,name";

        for (int i = 0; i <dsFieldList.size(); ++i) {
            EntryFieldAp fieldAp = new EntryFieldAp();

            DSField entryField = dsFieldList.get(i);
            // 在分录中column指的的字段key
            String columnKey = entryField.getFieldKey();

            // The field key serves as id and key of both the ap and its field. This ties the
            // column to the model property of the same name built in rebuildByDSEntityType.
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);

            // 字段中文名
            fieldAp.setName(entryField.getFieldName());
            // 宽度
            fieldAp.setWidth(new LocaleString("140px"));

            // Columns are plain display: no update events, no freezing, no lock and no quick add.
            fieldAp.setFireUpdEvt(false);
            fieldAp.setFreeze(false);
            fieldAp.setLock("");
            fieldAp.setQuickAddNew(false);

            // 等于0：基础资料
            if ("0".equals(entryField.getDataType())) {
                // Data type "0" gets a base data field pointing at the field's own entity, with no
                // detail view.
                BasedataField field = new BasedataField();

                // 字段标识
                field.setId(columnKey);
                field.setKey(columnKey);
                // 字段要关联的基础资料entity
                field.setBaseEntityId(entryField.getEntityId());
                // 根据那些字段来决定显示信息
                field.setDisplayProp(displayProp);
                // 不显示基础资料详情
                field.setViewDetail(false);

                fieldAp.setField(field);
            } else if ("1".equals(entryField.getDataType())){
                // 等于1：辅助资料
                AssistantField field = new AssistantField();
                field.setId(columnKey);
                // 字段唯一编码
                field.setKey(columnKey);

                // 字段要关联的基础资料entity
                field.setBaseEntityId(BOS_ASSISTANTDATA_DETAIL);
                // For assistant data, the field's entity id is used as both parent and type id,
                // while the base entity stays the detail form.
                field.setAsstParentId(entryField.getEntityId());
                field.setAsstTypeId(entryField.getEntityId());
                // 根据那些字段来决定显示信息
                field.setDisplayProp(displayProp);
                // The detail form's entity metadata is read from the metadata store by its number,
                // once for each assistant column.
                field.setEntityMetadata(
                    (EntityMetadata) MetadataDao.readMeta(
                        MetadataDao.getIdByNumber(BOS_ASSISTANTDATA_DETAIL, MetaCategory.Entity),
                        MetaCategory.Entity));
                field.setViewDetail(false);

                fieldAp.setField(field);
            }

            // Added for every field, including those whose data type is neither "0" nor "1"; those
            // carry no field.
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * 创建列表控件字段的对应的ap
     *
     * @param entryKey    分录key
     * @param acctFieldList     核算维度list
     */
    public static EntryAp createDynamicAcctEntryAp(String entryKey, List<AcctTableField> acctFieldList) {
        // Each accounting column is an account field that shows the full name and allows a detail
        // view, unlike dimension columns.
        String displayProp = "number,name";

        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        for (int i = 0; i < acctFieldList.size(); ++i) {
            EntryFieldAp fieldAp = new EntryFieldAp();

            AcctTableField entryField = acctFieldList.get(i);
            // 在分录中column指的的字段key
            String columnKey = entryField.getFieldKey();

            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);

            // 字段中文名
            fieldAp.setName(new LocaleString(entryField.getAcctTableName()));
            // 宽度
            fieldAp.setWidth(new LocaleString("140px"));

            fieldAp.setFireUpdEvt(false);
            fieldAp.setFreeze(false);
            fieldAp.setLock("");
            fieldAp.setQuickAddNew(false);

            AccountField field = new AccountField();
            field.setId(columnKey);

            // 字段唯一编码
            field.setKey(columnKey);
            field.setDisplayFullname(true);
            field.setViewDetail(true);
            // 根据那些字段来决定显示信息：编码和名称
            field.setDisplayProp(displayProp);

            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }


    /**
     * 动态创建表单模型
     *
     * @param mainEntityType  表单模型
     * @param entryKey  分录key
     * @param entryFields 标杆字段信息
     * @param acctEntryFields 核算维度信息
     */
    public static void rebuildEntityType(MainEntityType mainEntityType, String entryKey, List<DSField> entryFields, List<AcctTableField> acctEntryFields) {
        EntryProp entry = (EntryProp) mainEntityType.getProperty(entryKey);
        // Works on the item type of the entry collection; the two rebuild steps below fetch the
        // same type again from mainEntityType.
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
        // 循环遍历指定清除动态创建的属性列
        for (int i = 0; i < entryFields.size(); ++i) {
            DSField entryField = entryFields.get(i);
            // 在分录中column指的的字段key
            String columnKey = entryField.getFieldKey();

            // 删除属性 和对应的refId属性，然后再加上新的属性进去
            DynamicProperty property = entryType.getProperty(columnKey);
            // Removing both the column property and its _id companion lets the same keys be added
            // again without duplicates. Keys that are not present are skipped.
            if (property != null) {
                entryType.getProperties().remove(property);
            }

            DynamicProperty propRefId = entryType.getProperty(columnKey + "_id");
            if (propRefId != null) {
                entryType.getProperties().remove(propRefId);
            }
        }

        // 删除由模板列派生出的动态属性列，保留模板列本身
        DataEntityPropertyCollection propColl = entryType.getProperties();
        // Drops every property whose name extends a template prefix, e.g. basefactorshow2 or its
        // basefactorshow2_id. The templates basefactorshow, asstfactorshow and accfieldshow
        // themselves stay as sources for cloning.
        Iterator<IDataEntityProperty> propIter = propColl.iterator();
        while (propIter.hasNext()) {
            IDataEntityProperty prop = propIter.next();
            String propName = prop.getName();
            if ((propName.startsWith("accfieldshow") && !propName.equals("accfieldshow"))
                || (propName.startsWith("basefactorshow") && !propName.equals("basefactorshow"))
                || (propName.startsWith("asstfactorshow") && !propName.equals("asstfactorshow")
            )) {
                propIter.remove();
            }
        }
        // Dimension columns are added before accounting columns. The property index is rebuilt
        // last, so lookups see the new properties.
        rebuildByDSEntityType(mainEntityType, entryKey, entryFields);
        rebuildByAcctEntityType(mainEntityType, entryKey, acctEntryFields);
        mainEntityType.createPropIndexsNoCache();
    }

    /**
     * 维度动态创建表单模型
     *
     * @param mainEntityType    主实体类型
     * @param entryKey   分录key
     * @param entryFields   维度字段
     */
    private static MainEntityType rebuildByDSEntityType(MainEntityType mainEntityType, String entryKey, List<DSField> entryFields) {
        EntryProp entry = (EntryProp) mainEntityType.getProperty(entryKey);
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

        // 基础资料属性
        BasedataProp dsBasedataProp = null;

        // 获取动态新增列的模版的属性信息
        BasedataProp baseDataProp = (BasedataProp)entryType.getProperty("basefactorshow");

        // 辅助资料属性
        AssistantProp dsAssistantProp = null;

        // 获取动态新增列的模版的属性信息
        AssistantProp assistantProp = (AssistantProp)entryType.getProperty("asstfactorshow");

        // Each column clones a template, so it inherits the template's settings, then takes the
        // column key as its name and alias. Data types other than "0" and "1" add nothing to the
        // model.
        for (int i = 0; i < entryFields.size(); ++i) {
            DSField entryField = entryFields.get(i);

            // 在分录中column指的的字段key
            String columnKey = entryField.getFieldKey();
            LocaleString name = entryField.getFieldName();

            // 等于0：基础资料
            if ("0".equals(entryField.getDataType())) {
                try {
                    // A clone failure is rethrown as a business exception carrying the original
                    // message.
                    dsBasedataProp = (BasedataProp) baseDataProp.clone();
                } catch (CloneNotSupportedException e) {
                    throw new KDBizException(e.getMessage());
                }

                // 以columnKey作为属性名和别名
                dsBasedataProp.setBaseEntityId(entryField.getEntityId());
                // The complex type is the referenced entity's metadata, giving the property the
                // structure of the records it points to.
                dsBasedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entryField.getEntityId()));
                dsBasedataProp.setAlias(columnKey);

                dsBasedataProp.setName(columnKey);
                dsBasedataProp.setDisplayName(name);

                entryType.addProperty(dsBasedataProp);

                // The _id companion is created after the property has been added to the entry
                // type.
                addRefIdProp(entryField, dsBasedataProp, entryType);
            } else if ("1".equals(entryField.getDataType())){
                // 等于1：辅助资料
                try {
                    dsAssistantProp = (AssistantProp) assistantProp.clone();
                } catch (CloneNotSupportedException e) {
                    throw new KDBizException(e.getMessage());
                }

                // 以columnKey作为属性名和别名
                dsAssistantProp.setAsstParentId(entryField.getEntityId());
                // Parent and type id both take the field's entity id, matching the assistant field
                // built on the view side.
                dsAssistantProp.setAsstTypeId(entryField.getEntityId());
                dsAssistantProp.setAlias(columnKey);

                dsAssistantProp.setName(columnKey);
                dsAssistantProp.setDisplayName(name);

                entryType.addProperty(dsAssistantProp);

                addRefIdProp(entryField, dsAssistantProp, entryType);
            }
        }
        return mainEntityType;
    }

    /**
     * Adds the hidden property that stores the referenced id, named after the property plus _id,
     * e.g. column f1 gets f1_id. Assistant properties use the detail form's key type, and others
     * use the field's own entity. A String key gives a VarcharProp and any other key type a
     * LongProp. Either one is marked DbIgnore and non-primary, and is registered on both the
     * property and the entry type.
     */
    private static void addRefIdProp(DSField entryField, BasedataProp dp, DynamicObjectType entryType ) {
        BasedataEntityType baseEntityType = null;

        // 辅助资料引用的实体是辅助资料明细
        if (dp instanceof AssistantProp) {
            // entity类型
            baseEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(BOS_ASSISTANTDATA_DETAIL);
        } else {
            // entity类型
            baseEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entryField.getEntityId());
        }

        String refPropName = dp.getName() + "_id";
        // 主键为字符串时使用字符串类型的refIdProp
        if (baseEntityType.getPrimaryKey().getPropertyType() == String.class) {
            VarcharProp pRefId = new VarcharProp(true);
            pRefId.setPrimaryKey(false);
            pRefId.setDbIgnore(true);
            pRefId.setName(refPropName);
            dp.setRefIdPropName(refPropName);
            dp.setRefIdProp(pRefId);

            entryType.addProperty(pRefId);
        } else {
            LongProp pRefId = new LongProp(true);
            pRefId.setPrimaryKey(false);
            pRefId.setDbIgnore(true);
            pRefId.setName(refPropName);
            dp.setRefIdPropName(refPropName);
            dp.setRefIdProp(pRefId);

            entryType.addProperty(pRefId);
        }
    }

    /**
     * 核算维度动态创建表单模型
     *
     * @param mainEntityType  实体类型
     * @param entryKey    分录key
     * @param entryFields   核算维度字段
     */
    private static MainEntityType rebuildByAcctEntityType(MainEntityType mainEntityType, String entryKey, List<AcctTableField> entryFields) {
        // Every accounting column references bd_accountview whatever the field is, and shows the
        // full name. Its _id companion comes from addRefIdProp, which looks up the key type
        // through the field's entity id.
        EntryProp entry = (EntryProp) mainEntityType.getProperty(entryKey);
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

        // 科目属性
        AccountProp accProp = null;

        // 获取动态新增列的模版的属性信息
        AccountProp baseDataProp = (AccountProp)entryType.getProperty("accfieldshow");

        for (int i = 0; i < entryFields.size(); ++i) {
            AcctTableField entryField = entryFields.get(i);

            // 在分录中column指的的字段key
            String columnKey = entryField.getFieldKey();
            String name = entryField.getAcctTableName();

            try {
                accProp = (AccountProp) baseDataProp.clone();
            } catch (CloneNotSupportedException e) {
                throw new KDBizException(e.getMessage());
            }

            // 以columnKey作为属性名和别名
            accProp.setBaseEntityId("bd_accountview");
            accProp.setComplexType(EntityMetadataCache.getDataEntityType("bd_accountview"));
            accProp.setAlias(columnKey);

            accProp.setName(columnKey);
            accProp.setDisplayName(new LocaleString(name));
            accProp.setDisplayFullname(true);

            entryType.addProperty(accProp);

            addRefIdProp(entryField, accProp, entryType);
        }
        return mainEntityType;
    }
}
