/*
 * Integration test for the service that maps source bill ids of one bill type to voucher numbers.
 * It links two bills to vouchers of two book types, then checks which voucher numbers come back
 * and that an empty bill type is refused.
 */
package kd.fi.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QueryGlVoucherApiServiceTest {

    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void returnsVoucherNumbersOfTheMainBookType() {
        // Only the book type with accounttype "1" is expected to count; the SUB type with "2" is
        // there to be filtered out.
        DynamicObject main = save("bd_accountbookstype", "number", "MAIN", "accounttype", "1");
        DynamicObject other = save("bd_accountbookstype", "number", "SUB", "accounttype", "2");
        DynamicObject v1 = save("gl_voucher", "billno", "GL-001", "booktype", main);
        DynamicObject v2 = save("gl_voucher", "billno", "GL-002", "booktype", other);
        // Trackers tie bill 9001 to GL-001 and bill 9002 to GL-002, both under bill type
        // ap_finapbill.
        save("ai_daptracker", "sourcebillid", 9001L, "billtype", "ap_finapbill", "voucherid", v1.getPkValue());
        save("ai_daptracker", "sourcebillid", 9002L, "billtype", "ap_finapbill", "voucherid", v2.getPkValue());

        Map<String, Object> params = new HashMap<>();
        params.put("billtype", "ap_finapbill");
        params.put("sourcebillid", Arrays.asList(9001L, 9002L));
        ApiResult result = new QueryGlVoucherApiService().doCustomService(params);
        Map<Long, String> expected = new HashMap<>();
        expected.put(9001L, "GL-001");
        // The data is a one-element list holding a map from bill id to voucher number; 9002 is
        // absent because its voucher's book type has accounttype "2".
        assertEquals(List.of(expected), result.getData());

        params.put("billtype", "");
        ApiResult empty = new QueryGlVoucherApiService().doCustomService(params);
        assertFalse(empty.getSuccess());
        // An empty bill type gives success false with this fixed message.
        assertEquals("\u5355\u636e\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", empty.getMessage());
    }
}
