/*
 * Lists the tables behind one extension data model, chosen by the id parameter. Row 0 holds the
 * model's main table name, number and name. The rows after it hold each field group with grouptype
 * "2", except the default entry group, ordered by table name. The entry is then disabled for
 * editing.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class FahExtViewtblName extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
        // queryOne expects the id to match a model, and the main table name is derived from that
        // model's number.
        DynamicObject datamodel = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "number,name", new QFilter[]{new QFilter("id", "=", id)});
        IDataModel model = getModel();
        model.setValue("tablename", DataModelDaoImpl.getTableName(datamodel.getString("number")), 0);
        model.setValue("number", datamodel.getString("number"), 0);
        model.setValue("name", datamodel.getString("name"), 0);

        DynamicObjectCollection dataModelEntry = QueryServiceHelper.query(FormConstant.FAH_EXT_MODEL_FIELDGROUP,
                "groupname,groupnumber,tableName",
                new QFilter[]{new QFilter("model", "=", id)
                        .and(new QFilter("grouptype", "=", "2"))
                        .and(new QFilter("groupnumber", "!=", DefaultDataFieldGroupEnum.ENTRY.getKey()))}
                , "tablename");
        if (dataModelEntry != null && !dataModelEntry.isEmpty()) {
            // Row 0 already holds the main table, so group rows are appended and filled starting
            // at index 1.
            int i = 1;
            getModel().batchCreateNewEntryRow("entryentity", dataModelEntry.size());
            for (DynamicObject d : dataModelEntry
            ) {
                model.setValue("tablename", d.get("tablename"), i);
                model.setValue("number", d.get("groupnumber"), i);
                model.setValue("name", d.get("groupname"), i);
                i++;
            }
        }
        getView().setEnable(false, "entryentity");
    }
}
