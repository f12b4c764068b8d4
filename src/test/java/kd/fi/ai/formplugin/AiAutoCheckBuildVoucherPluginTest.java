/*
 * Builds an organization, an account table, a leaf account with one dimension, a non-leaf account,
 * an entity record and one receivable bill, then runs the template self-check form step by step.
 * Each click of check is expected to add a message or rewrite the report in the ntextbot code
 * editor. The expected outcomes run in order: missing required fields, an unknown bill number, a
 * template whose account and dimensions take nothing from the bill, a full report once the
 * dimension reads the bill's org field, and finally a warning when the fixed account is not a
 * leaf.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;

class AiAutoCheckBuildVoucherPluginTest {

    /**
     * Arguments alternate field name and value, so an odd-length list fails with an index error on
     * its last name; the object is saved before it is returned so callers can use its key.
     */
    private static DynamicObject stored(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Serializes an account source of type fix, with manual input off and the given id, which the
     * report is expected to show as the fixed-value account; the id must be a Long or the cast
     * fails.
     */
    private static String fixedAccount(Object accountId) {
        VchTplAccts accts = new VchTplAccts();
        accts.setSourcetype("fix");
        accts.setHandinput("0");
        accts.setConstid((Long) accountId);
        return SerializationUtils.toJsonString(accts);
    }

    private static String text(FormView view) {
        return ((CodeEdit) view.getControl("ntextbot")).getText();
    }

    @Test
    void selfCheckReportsTheAccountAndDimensionsATemplateTakesFromABill() {
        DynamicObject org = stored("bos_org", "number", "ACK-ORG", "name", "Check org");
        DynamicObject table = stored("bd_accounttable", "number", "ACK-TBL");
        DynamicObject leaf = stored("bd_accountview", "number", "ACK-1122", "isleaf", true, "accounttable", table, "createorg", org);
        DynamicObject orgDim = stored("bd_asstacttype", "number", "ACK-ORGDIM", "flexfield", "f000071", "name", "Org dim");
        // The dimension entry is added after the first save and the account is saved again, so the
        // stored leaf carries the ACK-ORGDIM dimension that the template maps later.
        leaf.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", orgDim);
        SaveServiceHelper.save(new DynamicObject[] {leaf});
        DynamicObject parent = stored("bd_accountview", "number", "ACK-11", "isleaf", false, "accounttable", table, "createorg", org);
        // Stores an entity record with id ar_finarbill so that billtype can be set to that value.
        stored("bos_entityobject", "id", "ar_finarbill", "number", "ar_finarbill", "name", "AR finance bill");
        stored("ar_finarbill", "billno", "ACK-AR-1", "org", org, "amount", new BigDecimal("9"));

        FormView view = Host.open("ai_autochecktool");
        FormDataModel model = view.getModel();
        view.click("check");
        assertEquals("请填写完必录的字段。", view.getMessages().get(0));

        model.setValue("billtype", "ar_finarbill");
        model.setValue("billno", "ACK-NONE");
        model.setValue("faccttableid", table);
        model.setValue("org", org);
        model.setValue("booktype", stored("bd_accountbookstype", "number", "ACK-BT"));
        model.setValue("period", stored("bd_period", "number", "ACK-P"));
        model.setValue("date", new Date());
        view.click("check");
        // Messages accumulate, so index 1 is the second one; bill number ACK-NONE matches no
        // stored bill.
        assertEquals("填写的单据编码不存在。", view.getMessages().get(1));

        model.setValue("billno", "ACK-AR-1");
        model.setValue("faccounts", fixedAccount(leaf.getPkValue()));
        view.click("check");
        // With only a fixed account and no dimension mapping, the template draws nothing from the
        // bill, and the report says the self-check cannot be used.
        assertTrue(text(view).contains("科目和核算维度取数均不涉及单据上的字段，暂无法使用模板自检系统。"));

        VchTplAsst asst = new VchTplAsst();
        VchTplAcctItemMap customer = new VchTplAcctItemMap();
        customer.setItemNumber("ACK-ORGDIM");
        customer.setSourceFieldKey("org");
        // Mapping ACK-ORGDIM to the bill's org field gives the check a bill field to read, which
        // makes the full report possible.
        asst.getItemClassMaps().add(customer);
        model.setValue("fassts", SerializationUtils.toJsonString(asst));
        view.click("check");
        String report = text(view);
        assertTrue(report.contains("编译获取全部字段：org"), report);
        assertTrue(report.contains("固定值取数取出来的科目id为：" + leaf.getPkValue()), report);
        // The bill's org resolves to its primary key, so the report lists ACK-ORGDIM = that id,
        // while the horizontal dimension map is keyed by the dimension's name, Org dim.
        assertTrue(report.contains("ACK-ORGDIM = " + org.getPkValue()), report);
        assertTrue(report.contains("取数中获取的科目信息：" + leaf.getPkValue()), report);
        assertTrue(report.contains("取数中获取的核算维度横表信息：{Org dim=" + org.getPkValue() + "}"), report);

        // Pointing the fixed account at the non-leaf ACK-11 is expected to add the
        // non-detail-account warning.
        model.setValue("faccounts", fixedAccount(parent.getPkValue()));
        view.click("check");
        assertTrue(text(view).contains("但是科目为非明细科目"), text(view));
    }
}
