/*
 * Shows one entry row per item of the display list that DataModelDaoImpl.generateDisplayData
 * builds from the nested map passed Base64-serialized in the map parameter; each row shows a
 * template number, a template name and a message.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class FahVchTemplateFieldRefList extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * These strings name both the entry fields and the keys read from each display row.
     */
    public  static final String TEMPLATE_NUMBER = "templatenumber";
    public  static final String TEMPLATE_NAME = "templatename";
    public  static final String MESSAGE = "message";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Map<String, Set<String>>> map =
                (Map)SerializationUtils.deSerializeFromBase64((String) getView()
                .getFormShowParameter().getCustomParam("map"));
        List<Map<String, String>> list = DataModelDaoImpl.generateDisplayData(map);
        // Rows are created in one batch sized to the list and then filled by index; an empty list
        // creates no rows.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, list.size());

        for (int i = 0; i < list.size(); i++) {
            Map<String, String> entry = list.get(i);
            getModel().setValue(TEMPLATE_NUMBER, entry.get(TEMPLATE_NUMBER), i);
            getModel().setValue(TEMPLATE_NAME, entry.get(TEMPLATE_NAME), i);
            getModel().setValue(MESSAGE, entry.get(MESSAGE), i);
        }
    }
}
