/*
 * Opens the voucher field selection form with one field already chosen. It checks that the grid
 * lists the remaining fields, that row clicks fill the picked list, and that removing an item also
 * clears its grid row. Pressing OK must close the form and return the picked fields as JSON.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;

class VchChangeSelectEditTest {

    @Test
    void listsTheFieldsNotYetChosenAndReturnsThePicked() {
        // Fields already chosen are passed as a JSON array string under selectField.
        FormView view = Host.open("ai_vchchangeselect",
                Collections.singletonMap("selectField", JSON.toJSONString(Collections.singleton("bizdate"))));
        // 22 voucher fields, less the one already chosen
        assertEquals(21, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("bookeddate", view.getModel().getValue("field", 0));

        EntryGrid grid = view.getControl("entryentity");
        F7SelectedList chosen = view.getControl("f7selectedlistap");
        // Row 4 holds account and row 2 holds description, as the later checks show, so the picked
        // list keeps click order.
        grid.rowClick(4);
        grid.rowClick(2);
        assertEquals(2, chosen.getItems().size());
        assertEquals("account", chosen.getItems().get(0).getValue());
        chosen.remove("account");
        assertEquals(1, chosen.getItems().size());
        assertEquals("description", chosen.getItems().get(0).getValue());
        // After account is removed only row 2 stays selected, so removing from the list also
        // deselects its grid row.
        assertEquals(2, grid.getSelectRows()[0]);

        view.click("btnok");
        assertTrue(view.isClosed());
        // Only the values of the returned JSON object are checked; its keys are not asserted.
        Map<String, Object> returned = JSON.parseObject((String) view.getReturnData());
        assertEquals(1, returned.size());
        assertEquals("description", returned.values().iterator().next());
    }
}
