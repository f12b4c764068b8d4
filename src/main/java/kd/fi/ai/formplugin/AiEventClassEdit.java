/*
 * Drives the edit form of an event class, whose field rows ("fieldentryentity") can each hold
 * nested sub-field rows ("entryentity") when their type is "entry". Lifecycle hooks set defaults,
 * fill the creator card and switch between the "sonflex" sub-field panel and the "blankflex"
 * placeholder, based on the type of the focused field row. Clicks open modal dialogs for
 * required-input formulas, event-field picking and batch import from a bill template. Each dialog
 * returns through closedCallBack, routed by the action id given when it was opened. Type changes
 * enable, lock or clear the reference columns, and a Save is cancelled at the first row that
 * breaks the naming or reference rules.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.ai.AiBillStructure;
import kd.fi.ai.cache.AiEntityMetadataLocalCache;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiEventClassEditUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.utils.StringUtils;

public class AiEventClassEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, CellClickListener {
    /**
     * ORG and NUMBER are the field codes that the save check rejects, for both field rows and
     * sub-field rows.
     */
    private final static String ORG = "org";
    private final static String NUMBER = "number";
    /**
     * Used both as the toolbar item key and as the close-callback action id, so the batch dialog's
     * result comes back to the BATCH_ADD branch of closedCallBack.
     */
    private static final String BATCH_ADD = "batch_add";
    /**
     * Key of the bill-template property; batch add needs a value in it, and changing it wipes both
     * entries.
     */
    private static final String TEMPELTENO = "templateno";

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with no field rows, so the sub-field panel is hidden and the
        // placeholder is shown.
        IFormView view = this.getView();
        view.setVisible(false, "sonflex");
        view.setVisible(true, "blankflex");
        initUserInfo();
        // A "group_id" passed by the opener presets the group; it is read as a numeric string, and
        // Long.parseLong throws on anything non-numeric.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("group_id");
        if (!StringUtils.isEmpty(id)) {
            long groupId = Long.parseLong(id);
            this.getModel().setValue("group", groupId);
        }
        // New records are always stamped with the OLD_APP code, the same value family the
        // preeventclass picker filters on.
        getModel().setValue("appversion", AppVersionEnum.OLD_APP.getCode());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An opener that sets "isCopy" makes the form run the copy operation as soon as it binds.
        if (this.getView().getFormShowParameter().getCustomParam("isCopy") != null) {
            this.getView().invokeOperation("copy");
        }
    }

    /**
     * 复制后清除复制标记并初始化用户信息
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Clearing the flag is what stops each later bind from invoking copy again.
        this.getView().getFormShowParameter().setCustomParam("isCopy", null);
        this.initUserInfo();
    }


    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        DynamicObjectCollection dyns = this.getModel().getEntryEntity("fieldentryentity");
        if (dyns != null && !dyns.isEmpty()) {
            // After binding, the panel state follows the type of the first field row (index 0),
            // because no row has been clicked yet.
            setEntryFlex("fieldtype", 0);
        } else {
            view.setVisible(false, "sonflex");
            view.setVisible(true, "blankflex");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterLoadData(EventObject e) {
        initUserInfo();
    }

    /**
     * 信息初始化
     */
    private void initUserInfo() {
        // An id of 0 marks an unsaved record; the cast unboxes, so the model must hold a Long
        // here.
        long id = (Long) getModel().getValue("id");
        DynamicObject user = null;
        if (id != 0) {
            user = (DynamicObject) getModel().getValue("modifier");
            this.getView().setVisible(true, "creatoravatar");
        } else {
            user = (DynamicObject) getModel().getValue("creator");
            this.getView().setVisible(true, "creatoravatar");
        }
        // The null check is made on the modifier for a saved record and on the creator for a new
        // one; when it is null, the labels keep their current text.
        if (user == null) {
            return;
        }
        // From here on the card is always filled from the creator, whichever user passed the check
        // above.
        user = (DynamicObject) getModel().getValue("creator");
        // Reads the user's name, phone and department from bos_user; with several department rows,
        // only the first returned row is used.
        DynamicObjectCollection cols = QueryServiceHelper.query("gl.GLIndexPlugin.getMyVoucher", "bos_user", "id,name,phone,picturefield,entryentity.dpt.id,entryentity.dpt.name", new QFilter[]{new QFilter("id", "=", user.get("id"))}, null);
        if (cols != null && !cols.isEmpty()) {
            DynamicObject userInfo = cols.get(0);
            ((Label) (((Object) this.getControl("personname")))).setText(userInfo.getString("name"));
            ((Label) (((Object) this.getControl("persondpt")))).setText(userInfo.getString("entryentity.dpt.name"));
            ((Label) (((Object) this.getControl("personphone")))).setText(userInfo.getString("phone"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        IDataModel model = this.getModel();

        // "closeform" comes from the event-field picker opened in cellClick; its result goes into
        // whichever preevent cell had focus when the dialog closed.
        if ("closeform".equals(backEvent.getActionId())) {
            EntryGrid preEvtGrid = (EntryGrid) this.getView().getControl("preevent"); //事件模板分录
            Object val = backEvent.getReturnData();    //关闭返回的数据
            if (val != null) {
                AbstractGrid.GridState gridState = preEvtGrid.getEntryState();
                int rowIndex = gridState.getFocusRow();
                String fieldName = gridState.getFocusField();
                model.setValue(fieldName, val, rowIndex);
            }
        } else if ("fieldentryentity".equals(backEvent.getActionId())) {
            if (backEvent.getReturnData() != null) {
                CRCondition condition = SerializationUtils.fromJsonString(backEvent.getReturnData().toString(), CRCondition.class);
                model.setValue("mustinputformula", condition.getExprDesc());
                model.setValue("mustinputformuladesc_tag", backEvent.getReturnData());
            }
        } else if ("entryentity".equals(backEvent.getActionId())) {
            if (backEvent.getReturnData() != null) {
                CRCondition condition = SerializationUtils.fromJsonString(backEvent.getReturnData().toString(), CRCondition.class);
                model.setValue("entrymustinputformula", condition.getExprDesc());
                model.setValue("entrymustinputformuladesc_tag", backEvent.getReturnData());
            }
        } else if (BATCH_ADD.equals(backEvent.getActionId())) {
            if (backEvent.getReturnData() != null) {
                List<AiBillStructure> list = SerializationUtils.fromJsonStringToList(backEvent.getReturnData().toString(), AiBillStructure.class);
                // createEntry rebuilds the field entry from the picked template properties, and
                // the panel then follows the new first row.
                createEntry(list);
                setEntryFlex("fieldtype", 0);
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Row clicks on both grids come to entryRowClick, but only field-grid clicks change the
        // panels.
        EntryGrid fieldGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
        fieldGrid.addRowClickListener(this);

        EntryGrid sonGrid = (EntryGrid) this.getView().getControl("entryentity");
        sonGrid.addRowClickListener(this);

        BasedataEdit refobjEdit = (BasedataEdit) this.getControl("refobj");
        // The refobj picker shows only BaseFormModel objects, minus the numbers that
        // AiEventClassEditUtil returns for this page.
        refobjEdit.addBeforeF7SelectListener(evt -> {
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            List<String> numbers = AiEventClassEditUtil.getBasedataInfoWithoutExt(this.getView().getPageId());
            QFilter typeFilter = new QFilter("number", "not in", numbers);
            filter.and(typeFilter);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });

        // 单据分录基础资料过滤
        BasedataEdit entryrefobjEdit = (BasedataEdit) this.getControl("entryrefobj");
        // Unlike refobj, the sub-field picker applies the model-type filter alone, with no
        // exclusion list.
        entryrefobjEdit.addBeforeF7SelectListener(evt -> {
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });

        EntryGrid preEvtGrid = (EntryGrid) this.getView().getControl("preevent"); //事件模板分录
        // Cell clicks on the preevent grid open the event-field picker in cellClick.
        preEvtGrid.addCellClickListener(this);

        Toolbar mbar = (Toolbar) (((Object) this.getView().getControl("advcontoolbarap")));
        mbar.addItemClickListener(this);

        BasedataEdit preeventclass = (BasedataEdit) this.getView().getControl("preeventclass");
        // Only event classes whose appversion is "0" can be picked as a previous event class.
        preeventclass.addBeforeF7SelectListener(evt -> {
            QFilter filter = new QFilter("appversion", "=", "0");
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });
        // Clicking either formula field runs click(), which validates every row before opening the
        // formula dialog.
        this.addClickListeners("mustinputformula", "entrymustinputformula");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The same validation runs whatever control fired the click; only the two formula keys
        // then open a dialog.
        Control ctlSource = (Control) evt.getSource();
        DynamicObjectCollection fieldDyns = this.getModel().getEntryEntity("fieldentryentity");
        // Stops at the first bad row. A row that has a type but no code fails. So do basedata or
        // event rows without refobj, assistant rows without assistant, and "entry" rows whose
        // basedata or assistant sub-fields lack their reference.
        for (DynamicObject fielddyn : fieldDyns) {
            String fieldname = fielddyn.getString("fieldname");
            String fieldtype = fielddyn.getString("fieldtype");
            if (kd.bos.util.StringUtils.isEmpty(fieldname) && kd.bos.util.StringUtils.isNotEmpty(fieldtype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该行字段编码不能为空。", "AiEventClassEdit_8", "fi-ai-formplugin"));
                return;
            }
            if ("basedata".equals(fieldtype) || "event".equals(fieldtype)) {
                String refobj = fielddyn.getString("refobj");
                if (kd.bos.util.StringUtils.isEmpty(refobj)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择基础资料。", "AiEventClassEdit_3", "fi-ai-formplugin"), fieldname));
                    return;
                }
            } else if ("assistant".equals(fieldtype)) {
                String assistant = fielddyn.getString("assistant");
                if (kd.bos.util.StringUtils.isEmpty(assistant)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择辅助资料。", "AiEventClassEdit_5", "fi-ai-formplugin"), fieldname));
                    return;
                }
            } else if ("entry".equals(fieldtype)) {
                DynamicObjectCollection entryFieldDyns = fielddyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryFieldDyn : entryFieldDyns) {
                    String entryfieldname = entryFieldDyn.getString("entryfieldname");
                    String entryfieldtype = entryFieldDyn.getString("entryfieldtype");
                    if ("basedata".equals(entryfieldtype)) {
                        String entryrefobj = entryFieldDyn.getString("entryrefobj");
                        if (kd.bos.util.StringUtils.isEmpty(entryrefobj)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择基础资料。", "AiEventClassEdit_6", "fi-ai-formplugin"), fieldname, entryfieldname));
                            return;
                        }
                    } else if ("assistant".equals(entryfieldtype)) {
                        String entryassistant = entryFieldDyn.getString("entryassistant");
                        if (kd.bos.util.StringUtils.isEmpty(entryassistant)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择辅助资料。", "AiEventClassEdit_7", "fi-ai-formplugin"), fieldname, entryfieldname));
                            return;
                        }
                    }
                }
            }
        }
        // The formula field on the field row edits that row's condition with readentry "false";
        // the one on the sub-field row uses the nested entry with "true".
        if ("mustinputformula".equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm("fieldentryentity", "false");
        } else if ("entrymustinputformula".equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm("entryentity", "true");
        }

    }

    private void showConditionForm(String entityKey, String readEntry) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_eventformula");
        // The current row of the given entry selects which stored condition JSON is handed to the
        // dialog; for "entryentity" that is the current sub-field row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);

        String conditionJson;
        if ("fieldentryentity".equals(entityKey)) {
            conditionJson = (String) this.getModel().getValue("mustinputformuladesc_tag", rowIndex);
        } else {
            conditionJson = (String) this.getModel().getValue("entrymustinputformuladesc_tag", rowIndex);
        }
        showParameter.getCustomParams().put("readentry", readEntry);
        showParameter.getCustomParams().put("formula", conditionJson);
        // The whole bill, serialized with its own type, is sent along as "entityInfo".
        showParameter.getCustomParams().put("entityInfo", DynamicObjectSerializeUtil.serialize(new Object[]{this.getModel().getDataEntity(true)}, this.getModel().getDataEntityType()));
        // Using the entity key as action id is what lets closedCallBack write the result back to
        // the matching formula pair.
        showParameter.setCloseCallBack(new CloseCallBack(this, entityKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void cellClick(CellClickEvent clickEvent) {
        // Both event-field columns need a previous event class on the clicked row; without one the
        // click does nothing.
        if ("preevtfield".equals(clickEvent.getFieldKey()) || "evtfield".equals(clickEvent.getFieldKey())) {
            DynamicObject eventClass = (DynamicObject) this.getModel().getValue("preeventclass", clickEvent.getRow());
            if (eventClass == null) {
                return;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("ai_eventfieldsel");
            param.setCloseCallBack(new CloseCallBack(this, "closeform"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            // Only "preevtfield" passes the event class id and hides entries; "evtfield" asks for
            // entries to be shown and passes no event class.
            if ("preevtfield".equals(clickEvent.getFieldKey())) {
                param.setCustomParam("eventclass", eventClass.getPkValue());
                param.setCustomParam("showentry", Boolean.FALSE);
            } else {
                param.setCustomParam("showentry", Boolean.TRUE);
            }
            this.getView().showForm(param);
        }
    }

    @Override // 属性值发生改变事件
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        //切换数据类型时，自动清空基础资料和辅助资料的值
        switch (propName) {
            case "fieldtype":
            case "entryfieldtype":
                setBaseDataIsEnable(propName);
                break;
            case "mustinputformula":
            case "entrymustinputformula":
                // Only the first change in the change set is checked; an empty new formula also
                // clears its stored JSON through clearEventFilter.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(newValue)) {
                    // clearEventFilter treats "entryentity" as the field-row formula pair and any
                    // other name as the sub-field pair, hence this mapping.
                    clearEventFilter(Objects.equals(propName, "mustinputformula") ? "entryentity" : "subentryentity");
                }
                break;
            case "entryismustinput":
            case "ismustinput":
                Object mustinputValue = e.getChangeSet()[0].getNewValue();
                // Turning "required" off drops that level's formula text and JSON; setting it on
                // leaves them as they are.
                if (Objects.equals(Boolean.FALSE, mustinputValue)) {
                    clearEventFilter(Objects.equals(propName, "ismustinput") ? "entryentity" : "subentryentity");
                }
                break;
            case TEMPELTENO:
                // A different template makes the existing rows meaningless, so both entries are
                // emptied.
                clearEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();
        // The model's current row is read rather than the event's, so the panel follows the focus
        // row of the clicked grid.
        int row = this.getModel().getEntryCurrentRowIndex(entryname);
        switch (entryname) {
            case "fieldentryentity":
                setEntryFlex(entryname, row);
                break;
            default:
                break;
        }
    }

    /**
     * The entryname argument is not used; the panel always follows field-grid row "row", which
     * must be a valid index whenever the entry is non-empty.
     */
    private void setEntryFlex(String entryname, int row) {
        DynamicObjectCollection dyns = this.getModel().getEntryEntity("fieldentryentity");
        if (dyns != null && !dyns.isEmpty()) {
            DynamicObject dyn = dyns.get(row);
            // The two panels are always set opposite to each other: sub-fields for "entry" rows,
            // and the placeholder for all others.
            this.getView().setVisible("entry".equals(dyn.getString("fieldtype")), "sonflex");
            this.getView().setVisible(!"entry".equals(dyn.getString("fieldtype")), "blankflex");
        } else {
            this.getView().setVisible(false, "sonflex");
            this.getView().setVisible(true, "blankflex");
        }
    }

    //字段类型联动设置基础资料和辅助资料是否可填
    private void setBaseDataIsEnable(String propName) {
        String value = "";
        if ("fieldtype".equals(propName)) {
            // Works on the current field row. For example, switching it to "event" fixes refobj to
            // "ai_eventclass" and locks it. Every branch except "entry" also deletes that row's
            // sub-fields.
            int row = this.getModel().getEntryCurrentRowIndex("fieldentryentity");
            value = (String) getModel().getValue("fieldtype", row);
            if ("event".equals(value) || "basedata".equals(value) || "assistant".equals(value)) {
                if ("event".equals(value)) {
                    getModel().setValue("refobj", "ai_eventclass", row);
                    BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("refobj");
                    basedataEdit.setEnable(null, false, row);
                    getModel().deleteEntryData("entryentity");
                } else if ("basedata".equals(value)) {
                    BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("refobj");
                    basedataEdit.setEnable(null, true, row);
                    // A basedata row keeps refobj editable and drops any assistant value left from
                    // an earlier type.
                    getModel().setValue("assistant", null, row);
                    getModel().deleteEntryData("entryentity");
                } else if ("assistant".equals(value)) {
                    BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("assistant");
                    basedataEdit.setEnable(null, true, row);
                    // Mirror of the basedata case: the assistant column is enabled and refobj
                    // cleared.
                    getModel().setValue("refobj", null, row);
                    getModel().deleteEntryData("entryentity");
                }
            } else {
                // Any other type, "entry" included, locks and clears both reference columns. Only
                // "entry" keeps its sub-field rows, since they are its content.
                BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("refobj");
                basedataEdit.setEnable(null, false, row);
                BasedataEdit assistantEdit = (BasedataEdit) getView().getControl("assistant");
                assistantEdit.setEnable(null, false, row);
                getModel().setValue("assistant", null, row);
                getModel().setValue("refobj", null, row);
                if (!"entry".equals(value)) {
                    getModel().deleteEntryData("entryentity");
                }
            }
            this.getView().setVisible("entry".equals(value), "sonflex");
            this.getView().setVisible(!"entry".equals(value), "blankflex");
        } else if ("entryfieldtype".equals(propName)) {
            // For a sub-field row each reference column is enabled only for its own type and
            // blanked otherwise; for example, "basedata" enables entryrefobj and clears
            // entryassistant.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            value = (String) getModel().getValue("entryfieldtype", row);
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("entryrefobj");
            basedataEdit.setEnable(null, "basedata".equals(value), row);
            if (!"basedata".equals(value)) {
                getModel().setValue("entryrefobj", null, row);
            }
            BasedataEdit assistantEdit = (BasedataEdit) getView().getControl("entryassistant");
            assistantEdit.setEnable(null, "assistant".equals(value), row);
            if (!"assistant".equals(value)) {
                getModel().setValue("entryassistant", null, row);
            }
        }
    }

    /**
     * Drops this record's entry from the local event-class cache so later reads do not return the
     * version from before the save. Nothing happens when the id is null.
     */
    private void clearLocalCache() {
        IDataModel model = this.getModel();
        Object pkValue = model.getValue("id");
        if (pkValue != null) {
            String cacheKey = CacheKey.getKey("ai-eventclass-cache", pkValue);
            LocalMemoryCache localCache = AiEntityMetadataLocalCache.getLocalCache();
            localCache.remove(cacheKey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            //保存前清除本地缓存。
            clearLocalCache();
            //校验字段编码是不是英文
            DynamicObjectCollection fieldDyns = this.getModel().getEntryEntity("fieldentryentity");
            // Holds every code seen so far at both levels. For example, a field "amount" and a
            // sub-field "amount" under any row clash as duplicates.
            Set<String> nameSet = new HashSet<>();
            for (DynamicObject fielddyn : fieldDyns) {
                String fieldname = fielddyn.getString("fieldname");
                // Rows without a code are skipped here; click() still flags a typed row that has
                // no code.
                if (kd.bos.util.StringUtils.isEmpty(fieldname)) {
                    continue;
                }
                if (!isAllinEnglish(fieldname)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段编码[%s]只支持数字、英文和下划线，请修改。", "AiEventClassEdit_0", "fi-ai-formplugin"), fieldname));
                    args.setCancel(true);
                    return;
                }
                if (ORG.equals(fieldname) || NUMBER.equals(fieldname)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("字段编码不能为org和number。", "AiEventClassEdit_1", "fi-ai-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String fieldtype = fielddyn.getString("fieldtype");
                if (nameSet.contains(fieldname)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在重复的字段编码[%s]。", "AiEventClassEdit_2", "fi-ai-formplugin"), fieldname));
                    args.setCancel(true);
                    return;
                }
                if (!kd.bos.util.StringUtils.isEmpty(fieldname)) {
                    nameSet.add(fieldname);
                }
                // Event rows need both the referenced object and an event class; basedata rows
                // need only the object.
                if ("basedata".equals(fieldtype) || "event".equals(fieldtype)) {
                    String refobj = fielddyn.getString("refobj");
                    if (kd.bos.util.StringUtils.isEmpty(refobj)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择基础资料。", "AiEventClassEdit_3", "fi-ai-formplugin"), fieldname));
                        args.setCancel(true);
                        return;
                    }
                    if ("event".equals(fieldtype)) {
                        String eventclass = fielddyn.getString("eventclass");
                        if (kd.bos.util.StringUtils.isEmpty(eventclass)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("分录上字段编码为[%s]的行没选择会计事件。", "AiEventClassEdit_4", "fi-ai-formplugin"), fieldname));
                            args.setCancel(true);
                            return;
                        }
                    }
                } else if ("assistant".equals(fieldtype)) {
                    String assistant = fielddyn.getString("assistant");
                    if (kd.bos.util.StringUtils.isEmpty(assistant)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择辅助资料。", "AiEventClassEdit_5", "fi-ai-formplugin"), fieldname));
                        args.setCancel(true);
                        return;
                    }
                } else if ("entry".equals(fieldtype)) {
                    DynamicObjectCollection entryFieldDyns = fielddyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryFieldDyn : entryFieldDyns) {
                        String entryfieldname = entryFieldDyn.getString("entryfieldname");
                        // Sub-field rows, unlike field rows, may not have a blank code; any blank
                        // one cancels the save.
                        if (kd.bos.util.StringUtils.isBlank(entryfieldname)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("分录不能为空，请填写后重新保存。", "AiEventClassEdit_13", "fi-ai-formplugin"), entryfieldname));
                            args.setCancel(true);
                            return;
                        }
                        if (!isAllinEnglish(entryfieldname)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段编码[%s]只支持数字、英文和下划线，请修改。", "AiEventClassEdit_0", "fi-ai-formplugin"), entryfieldname));
                            args.setCancel(true);
                            return;
                        }
                        String entryfieldtype = entryFieldDyn.getString("entryfieldtype");
                        if (ORG.equals(entryfieldname) || NUMBER.equals(entryfieldname)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("字段编码不能为org和number。", "AiEventClassEdit_1", "fi-ai-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                        if (nameSet.contains(entryfieldname)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在重复的字段编码[%s]。", "AiEventClassEdit_2", "fi-ai-formplugin"), entryfieldname));
                            args.setCancel(true);
                            return;
                        }
                        if (!kd.bos.util.StringUtils.isEmpty(entryfieldname)) {
                            nameSet.add(entryfieldname);
                        }
                        if ("basedata".equals(entryfieldtype)) {
                            String entryrefobj = entryFieldDyn.getString("entryrefobj");
                            if (kd.bos.util.StringUtils.isEmpty(entryrefobj)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择基础资料。", "AiEventClassEdit_6", "fi-ai-formplugin"), fieldname, entryfieldname));
                                args.setCancel(true);
                                return;
                            }
                        } else if ("assistant".equals(entryfieldtype)) {
                            String entryassistant = entryFieldDyn.getString("entryassistant");
                            if (kd.bos.util.StringUtils.isEmpty(entryassistant)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择辅助资料。", "AiEventClassEdit_7", "fi-ai-formplugin"), fieldname, entryfieldname));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent clickEvent) {
    }

    /**
     * True only for a non-empty string of ASCII letters, digits and underscores. For example,
     * "cost_1" passes, while "cost-1" and "成本" fail.
     */
    private boolean isAllinEnglish(String field) {
        Pattern p = Pattern.compile("^[A-Za-z0-9_]+$");
        Matcher m = p.matcher(field);
        return m.matches();
    }

    /**
     * "entryentity" clears the field-row formula and its JSON; any other name clears the sub-field
     * pair. Each formula's text and JSON are always reset together.
     */
    private void clearEventFilter(String entityName) {
        IDataModel model = getModel();
        if ("entryentity".equals(entityName)) {
            model.setValue("mustinputformula", "");
            model.setValue("mustinputformuladesc_tag", "");
        } else {
            model.setValue("entrymustinputformula", "");
            model.setValue("entrymustinputformuladesc_tag", "");
        }
    }

    private void clearEntry() {
        // Nested sub-field rows are deleted as well, so no stale children are left for the current
        // row.
        this.getModel().deleteEntryData("fieldentryentity");
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 工具栏 批量新增
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BATCH_ADD.equals(evt.getItemKey())) {
            // Batch add needs a template, because its id selects which property tree the dialog
            // shows.
            DynamicObject object = (DynamicObject) this.getModel().getValue(TEMPELTENO);
            if (object == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择单据模板。", "AiEventClassEdit_9", "fi-ai-formplugin"));
                return;
            }
            HashMap<String, Object> param = new HashMap<>(2);
            param.put("operation", BATCH_ADD);
            param.put("id", object.getString("id"));
            DynamicObjectCollection collections = this.getModel().getEntryEntity("fieldentryentity");
            List<AiBillStructure> list = new ArrayList<>(8);
            // Existing codes are flattened into one list, with each "entry" row's sub-field codes
            // added just before the row's own code. The list is sent as "relation_mapping" so the
            // dialog can tell what is already present.
            if (collections.size() != 0) {
                AiBillStructure structure = null;
                for (DynamicObject dyn : collections) {
                    structure = new AiBillStructure();
                    structure.setNumber(dyn.getString("fieldname"));
                    if ("entry".equals(dyn.get("fieldtype"))) {
                        List<AiBillStructure> entryList = new ArrayList<>(8);
                        DynamicObjectCollection collectionEntry = (DynamicObjectCollection) dyn.get("entryentity");
                        if (collectionEntry != null) {
                            for (DynamicObject entry : collectionEntry) {
                                AiBillStructure entryStructure = new AiBillStructure();
                                entryStructure.setNumber(entry.getString("entryfieldname"));
                                entryList.add(entryStructure);
                            }
                        }
                        list.addAll(entryList);
                    }
                    list.add(structure);
                }
            }
            param.put("relation_mapping", GLUtil.toSerializedString(list));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_meta_property_tree");
            showParameter.setCustomParams(param);
            showParameter.setCloseCallBack(new CloseCallBack(this, BATCH_ADD));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);

        }

    }

    private void createEntry(List<AiBillStructure> list) {
        // An empty result leaves the form as it is, whereas the checks below clear the field entry
        // before they can reject the result.
        if (list.isEmpty()) {
            return;
        }
        List<AiBillStructure> listHead = new ArrayList<>(8);
        List<AiBillStructure> listEntry = new ArrayList<>(8);
        // Items with a blank code or group are dropped. An item whose code equals its group is a
        // field row, and any other item is a sub-field of that group.
        for (AiBillStructure structure : list) {
            // 过滤掉非法的数据
            if ((kd.bos.util.StringUtils.isBlank(structure.getNumber())) || (kd.bos.util.StringUtils.isBlank(structure.getGroupNumber()))) {
                continue;
            }
            if (structure.getNumber().equals(structure.getGroupNumber())) {
                listHead.add(structure);
            } else {
                listEntry.add(structure);
            }
        }
        // Existing field rows are always replaced, not merged, even when the checks below then
        // reject the import and leave the entry empty.
        this.getModel().deleteEntryData("fieldentryentity");
        // 如果没有标头字段，就不要新增分录
        if ((listHead == null) || (listHead.size() == 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("已选择的分录体字段没有对应的单据体，请检查数据结构。",  "AiEventClassEdit_10", "fi-ai-formplugin"));
            return;
        }
        // 判断是否有子分录的标头和主分录标头不一致的情况
        HashSet<String> set = new HashSet<>(8);
        for (AiBillStructure structure : listHead) {
            set.add(structure.getGroupNumber());
        }

        // Each sub-field must belong to one of the chosen field rows. For example, a sub-field in
        // group "items" with no "items" field row aborts the whole import.
        if ((!(set.isEmpty())) && (!listEntry.isEmpty()) && (listEntry.size() > 0)) {
            for (AiBillStructure structure : listEntry) {
                if (!set.contains(structure.getGroupNumber())) {
                    this.getView().showTipNotification(ResManager.loadKDString("已选择的分录体字段没有对应的单据体，请检查数据结构。", "AiEventClassEdit_10", "fi-ai-formplugin"));
                    return;
                }
            }
        }
        // Rows are created in listHead order, so row index i matches listHead index i here and in
        // createSubEntry.
        this.getModel().batchCreateNewEntryRow("fieldentryentity", listHead.size());
        int i = 0;

        for (AiBillStructure structure : listHead) {
            this.getModel().setValue("fieldname", structure.getNumber(), i);
            this.getModel().setValue("fieldalias", structure.getName(), i);
            this.getModel().setValue("fieldtype", structure.getData_type(), i);

            // The reference value goes to the column for its type: the assistant group for
            // assistant rows, and the object type for basedata rows.
            if ("assistant".equals(structure.getData_type())) {
                this.getModel().setValue("assistant", structure.getData_schema(), i);
            } else if ("basedata".equals(structure.getData_type())) {
                this.getModel().setValue("refobj", structure.getData_schema(), i);
            }
            this.getModel().setValue("ismustinput", structure.getRequired(), i);
            i++;
        }
        this.createSubEntry(listHead, listEntry);
        this.getView().updateView();
    }

    /**
     * Builds the nested rows for each "entry" field row from the sub-fields in its group and
     * attaches them to row i. It relies on rows having been created in listHead order.
     */
    private void createSubEntry(List<AiBillStructure> listHead, List<AiBillStructure> listEntry) {
        ORM orm = ORM.create();
        // A blank ai_eventclass object is created only to reach the metadata type of the nested
        // entry rows.
        DynamicObjectType newType = orm.newDynamicObject("ai_eventclass").getDynamicObjectType();
        for (int i = 0; i < listHead.size(); i++) {
            if ("entry".equals(listHead.get(i).getData_type())) {
                List<AiBillStructure> newListEntry = new ArrayList<>(8);
                for (AiBillStructure entry : listEntry) {
                    if (entry.getGroupNumber().equals(listHead.get(i).getGroupNumber())) {
                        newListEntry.add(entry);
                    }
                }
                DynamicObjectCollection collections = this.getModel().getEntryEntity("fieldentryentity");
                if (!newListEntry.isEmpty()) {
                    DynamicObject dynObject = collections.get(i);
                    EntryProp fieldEntryProp = (EntryProp) (Object) newType.getProperty("fieldentryentity");
                    EntryType fieldEntryType = (EntryType) fieldEntryProp.getItemType();
                    EntryProp subEntryProp = (EntryProp) (Object) fieldEntryType.getProperty("entryentity");
                    // 构建子分录内容
                    EntryType subEntryType = (EntryType) subEntryProp.getItemType();
                    DynamicObject object;
                    DynamicObjectCollection collection = new DynamicObjectCollection();

                    for (int row = 0; row < newListEntry.size(); row++) {
                        AiBillStructure entry = newListEntry.get(row);
                        object = new DynamicObject(subEntryType);
                        object.set("entryfieldname", entry.getNumber());
                        object.set("entryfieldalias", entry.getName());
                        object.set("entryfieldtype", entry.getData_type());
                        if ("assistant".equals(entry.getData_type())) {
                            // The assistant group is loaded by the id held in data_schema; when
                            // none is found, the reference stays empty.
                            DynamicObject billObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_assistantdatagroup"));
                            DynamicObject bosAssistant = BusinessDataServiceHelper.loadSingle(entry.getData_schema(), "bos_assistantdatagroup");
                            if (bosAssistant != null) {
                                billObject.set("id", bosAssistant.get("id"));
                                billObject.set("number", bosAssistant.get("number"));
                                object.set("entryassistant", billObject);
                            }

                        } else if ("basedata".equals(entry.getData_type())) {
                            // For basedata, data_schema is used as both the id and the number of
                            // the object-type reference.
                            DynamicObject billObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_objecttype"));
                            billObject.set("id", entry.getData_schema());
                            billObject.set("number", entry.getData_schema());
                            object.set("entryrefobj", billObject);
                        }
                        object.set("entryismustinput", entry.getRequired());
                        collection.add(object);
                    }
                    // The new collection replaces whatever sub-fields the row had.
                    dynObject.set("entryentity", collection);
                }
            }
        }

    }


}
