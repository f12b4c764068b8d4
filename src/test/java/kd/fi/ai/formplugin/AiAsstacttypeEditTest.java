/*
 * Checks the assistant-dimension type form: which data-type choices each import type offers, which
 * fields show and are required for each, and the flex code and index assigned on save and on
 * import. nextIndex reads the current highest index straight from the database, so each case can
 * predict the next number without knowing what earlier tests stored. A save or an imported row is
 * expected to take that number and build its flex code from it.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.entity.EntityMetadataCache;

class AiAsstacttypeEditTest {

    /**
     * Returns max(findex) + 1, or 1 when the table is empty since max is then null; the prediction
     * holds only while nothing else saves between this call and the save under test.
     */
    private static int nextIndex() {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ai"), "select max(findex) findex from t_ai_asstacttype")) {
            Integer max = ds.next().getInteger("findex");
            return (max == null ? 0 : max) + 1;
        }
    }

    private static List<String> choices(FormView view) {
        return ((ComboEdit) view.getControl("datatype")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void dataTypeChoicesRequiredFieldsAndFlexCode() {
        FormView view = Host.open("ai_asstacttype");
        // A new form offers data types 1, 2, 3, 4 and 6 with 1 preselected, shows the value-source
        // field and hides the assistant-type field.
        assertEquals(List.of("1", "2", "3", "4", "6"), choices(view));
        assertEquals("1", view.getModel().getValue("datatype"));
        assertTrue(view.isVisible("valuesource"));
        assertFalse(view.isVisible("assistanttype"));

        // Switching the import type to 2 narrows the choices to 5 alone and selects it, showing
        // the precision field in place of the value source.
        view.getModel().setValue("asstacttype", "2");
        assertEquals(List.of("5"), choices(view));
        assertEquals("5", view.getModel().getValue("datatype"));
        assertTrue(view.isVisible("percision"));
        assertFalse(view.isVisible("valuesource"));

        view.getModel().setValue("asstacttype", "1");
        view.getModel().setValue("number", "AT-1");
        // With data type 1 and no value source the save is refused; switching to type 6 moves the
        // refusal to the missing display format, so each data type brings its own required field.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("请选择基础资料值来源。", view.getMessages().get(view.getMessages().size() - 1));
        view.getModel().setValue("datatype", "6");
        view.invokeOperation("save");
        assertEquals("请填写显示格式。", view.getMessages().get(view.getMessages().size() - 1));

        view.getModel().setValue("dateformat", "yyyy-MM-dd");
        int index = nextIndex();
        assertTrue(view.invokeOperation("save").isSuccess());
        // The flex code is b followed by the index padded to six digits, so index 42 becomes
        // b000042.
        assertEquals(String.format("b%06d", index), view.getModel().getValue("flexfiled"));
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals(index, EntityStore.loadById(EntityMetadataCache.getDataEntityType("ai_asstacttype"), pk).getInt("index"));

        FormView again = Host.openBill("ai_asstacttype", pk);
        assertEquals("6", again.getModel().getValue("datatype"));
        assertTrue(again.isVisible("dateformat"));
        // Re-saving a stored record is expected to keep its flex code instead of taking a new
        // index.
        assertTrue(again.invokeOperation("save").isSuccess());
        assertEquals(String.format("b%06d", index), again.getModel().getValue("flexfiled"));
    }

    @Test
    void importRowsAreCheckedAndNumberedInTurn() {
        FormView view = Host.open("ai_asstacttype");
        AiAsstacttypeEdit plugin = (AiAsstacttypeEdit) view.getPlugins().get(0);

        // The maps are wrapped in HashMap because flexfiled and index are expected to be written
        // back into them, and maps from Map.of are immutable.
        Map<String, Object> noSource = new HashMap<>(Map.of("asstacttype", "1", "datatype", "1"));
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(view, noSource, null);
        plugin.beforeImportData(e);
        // A type 1 row with no value-source code is cancelled with a message, and a type 2 row
        // with data type 3 is refused, matching the form offering only 5 for type 2.
        assertTrue(e.isCancel());
        assertEquals("引入类型为基础资料时，基础资料值来源编码不能为空，请检查。", e.getCancelMessage());

        Map<String, Object> measureAsText = new HashMap<>(Map.of("asstacttype", "2", "datatype", "3"));
        e = new BeforeImportDataEventArgs(view, measureAsText, null);
        plugin.beforeImportData(e);
        assertEquals("维度分类为度量时，数据类型只能是数值，请检查。", e.getCancelMessage());

        int index = nextIndex();
        Map<String, Object> first = new HashMap<>(Map.of("asstacttype", "2", "datatype", "5", "percision", 2));
        Map<String, Object> second = new HashMap<>(Map.of("asstacttype", "1", "datatype", "4"));
        // Nothing is saved between these two rows, yet the second is expected to get index + 1, so
        // numbering has to advance within one import.
        plugin.beforeImportData(new BeforeImportDataEventArgs(view, first, null));
        plugin.beforeImportData(new BeforeImportDataEventArgs(view, second, null));
        assertEquals(String.format("b%06d", index), first.get("flexfiled"));
        assertEquals(index + 1, second.get("index"));
    }
}
