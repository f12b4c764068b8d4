/*
 * Fills an entry with one row per extension data model whose id is in the idArrey JSON parameter.
 * Each row shows the number, name, version, data count, effective and expiration times, and the
 * names of the enabling and disabling users. registerListener attaches this plugin to the
 * entryentity grid as a hyperlink listener. A click on the version column confirms that the model
 * still exists and then opens it in view mode in a floating bill form.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class FahExtVersionRecord extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        Long[] ids = SerializationUtils.fromJsonString((String) (getView().getFormShowParameter().getCustomParam("idArrey")), Long[].class);
        DynamicObjectCollection dataModels = DataModelDaoImpl.queryDataModelColById(ids);
        int i = 0;
        for (DynamicObject dataModel : dataModels
        ) {
            // The stored reference count is used by default; for the latest version (latestversion
            // "1") it is recounted from event records instead.
            int extdatacount = dataModel.getInt("refdatacnt");
            if ("1".equals(dataModel.getString("latestversion"))) {
                extdatacount = DataModelDaoImpl.getEventRecordCounts(dataModel.getLong("id"));
            }
            // One row is appended per model, so with an empty entry at the start, counter i is the
            // index of the row just created.
            getModel().batchCreateNewEntryRow("entryentity", 1);
            model.setValue("modelid", dataModel.getLong("id"), i);
            model.setValue("number", dataModel.getString("number"), i);
            model.setValue("name", dataModel.getString("name"), i);
            // Unpublished models show a localized label in the version column instead of the
            // version number.
            if (StatusEnum.UNPUBLISHED.getCode().equals(dataModel.getString("status"))) {
                model.setValue("version", ResManager.loadKDString("未发布", "FahExtVersionRecord_0", "fi-ai-formplugin"), i);
            } else {
                model.setValue("version", dataModel.getInt("versionnum"), i);
            }

            model.setValue("extdatacount", extdatacount, i);
            Date enabledtime = dataModel.getDate("enabledtime");
            Date disabledtime = dataModel.getDate("disabledtime");
            // Times are written as yyyy-MM-dd HH:mm:ss text, and a missing time leaves an empty
            // string.
            model.setValue("effectivetime", enabledtime != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enabledtime.getTime()) : "", i);
            model.setValue("expirationtime", disabledtime != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(disabledtime.getTime()) : "", i);

            // Each row costs two user lookups, and a missing user leaves the name null.
            DynamicObject enabler = DataModelDaoImpl.queryUserName(dataModel.getLong("enabledby"));
            DynamicObject disabler = DataModelDaoImpl.queryUserName(dataModel.getLong("disabledby"));

            model.setValue("enabler", enabler != null ? (enabler.getString("name")) : null, i);
            model.setValue("disabler", disabler != null ? (disabler.getString("name")) : null, i);

            i++;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        // modelid is read without a row index, so the value comes from the entry's current row.
        Long modelId = (Long) this.getModel().getValue("modelid");
        if ("version".equals(key)) {
            // The query confirms that the model still exists before the form opens, and shows an
            // error otherwise.
            DynamicObjectCollection dyns = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id", new QFilter[]{new QFilter("id", "=", modelId)});
            if (dyns == null || dyns.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtVersionRecord_1", "fi-ai-formplugin"));
                return;
            }

            FormShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_ext_datamodel");
            showParameter.setCustomParam("id", modelId);
            // viewVersion is passed to the opened form, which opens in VIEW status with rights
            // granted, floating at the bottom right at 92% width and 86% height.
            showParameter.setCustomParam("viewVersion", true);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            StyleCss css = new StyleCss();
            css.setHeight("86%");
            css.setWidth("92%");
            openStyle.setInlineStyleCss(css);
            showParameter.setOpenStyle(openStyle);
            this.getView().showForm(showParameter);
        }


    }
}
