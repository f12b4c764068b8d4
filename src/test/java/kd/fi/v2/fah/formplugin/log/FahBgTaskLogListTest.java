/*
 * Saves three background-task logs of types LOGT-EXP, LOGT-IMP and LOGT-OTHER. It then opens the
 * fah_bgtask_log list with custom param tasktype naming the first two, and expects only those
 * types among the rows. Clicking the taskstatus link on the first row is expected to open that log
 * as a bill in view status on a new main tab. Opened without the param, the list still shows
 * LOGT-OTHER.
 */
package kd.fi.v2.fah.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahBgTaskLogListTest {

    @Test
    void listKeepsTheGivenTaskTypesAndOpensALogReadOnly() {
        for (String type : new String[] {"LOGT-EXP", "LOGT-IMP", "LOGT-OTHER"}) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fah_bgtask_log");
            log.set("tasktype", type);
            log.set("taskstatus", "2");
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fah_bgtask_log");
        // The types go in as a list, and the list form is expected to filter its rows to them.
        parameter.setCustomParam("tasktype", Arrays.asList("LOGT-EXP", "LOGT-IMP"));
        ListView list = (ListView) Host.open(parameter);
        Set<String> types = new HashSet<>();
        list.getRows().forEach(row -> types.add(row.getString("tasktype")));
        assertEquals(Set.of("LOGT-EXP", "LOGT-IMP"), types);

        // The link opens the clicked row's own record by its primary key.
        list.hyperLinkClick("taskstatus", 0);
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(1, list.getShownForms().size());
        assertEquals("fah_bgtask_log", shown.getFormId());
        assertEquals(list.getRows().get(0).getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        // With no tasktype param, no type filter applies.
        ListView all = Host.openList("fah_bgtask_log");
        Set<String> allTypes = new HashSet<>();
        all.getRows().forEach(row -> allTypes.add(row.getString("tasktype")));
        assertTrue(allTypes.contains("LOGT-OTHER"));
    }
}
