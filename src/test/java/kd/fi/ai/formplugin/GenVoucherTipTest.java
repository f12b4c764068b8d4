/*
 * Tests for the voucher generation progress form. It opens with the parent page id, the bill ids
 * as JSON, the entity and the operation key, and it keeps a tag in its page cache. Progress passes
 * through a distributed cache entry stored under that tag, which each progress-bar poll reads. The
 * first poll starts the generation. At 100 the form returns the page id and bill ids, closes, and
 * the entry is cleared. Closing early writes a stop flag into the entry.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GenVoucherTipTest {

    /**
     * The distributed cache of the generate-voucher progress module, which the tests read and
     * write under the form's tag.
     */
    private static final DistributeCache CACHE = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);

    /**
     * The varargs ids are serialized as a JSON list. Calling it with no ids sends an empty list.
     */
    private static FormView open(Object... ids) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageid", "PARENT-1");
        params.put("ids", SerializationUtils.toJsonString(List.of(ids)));
        params.put("entityid", "ar_busbill");
        params.put("operateKey", "generatevoucher");
        return Host.open("ai_genvouchertip", params);
    }

    @Test
    void firstPollStartsTheGenerationAndTheLastReturnsItsResult() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_busbill");
        bill.set("billno", "GVT-1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormView view = open(bill.getPkValue());
        ProgressBar bar = view.getControl("progressbarap");
        assertTrue(bar.isStarted());
        String tag = view.getPageCache().get(GenVoucherTip.PROGRESS_TAG);
        // The tag ends with "-dap-" followed by the parent page id.
        assertTrue(tag.endsWith("-dap-PARENT-1"));

        // The first poll reports 0 and shows the starting label text. The next one reports 100 and
        // finishes.
        assertEquals(0, bar.poll());
        assertEquals("正在开始处理分批...", ((Label) view.getControl("labelap")).getText());
        assertEquals(100, bar.poll());
        Map<?, ?> returned = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        assertEquals("PARENT-1", returned.get("pageid"));
        // billids is a JSON string nested inside the returned JSON, so it is parsed a second time.
        assertEquals(List.of(bill.getPkValue()), SerializationUtils.fromJsonString((String) returned.get("billids"), List.class));
        assertTrue(view.isClosed());
        assertEquals(null, CACHE.get(tag));
    }

    @Test
    void showsTheStateOfARunningGenerationAndAsksItToStopOnClose() {
        FormView view = open();
        ProgressBar bar = view.getControl("progressbarap");
        String tag = view.getPageCache().get(GenVoucherTip.PROGRESS_TAG);
        // The cached progress JSON gives the bar value in currProgress and the label text in
        // currProgress_info.
        CACHE.put(tag, "{\"currProgress\":40,\"currProgress_info\":\"batch 2 of 5\"}");
        assertEquals(40, bar.poll());
        assertEquals("batch 2 of 5", ((Label) view.getControl("labelap")).getText());

        CACHE.put(tag, "{\"currProgress\":60,\"currProgress_info\":\"batch 3 of 5\",\"currProgress_error\":\"no template\"}");
        assertEquals(60, bar.poll());
        // When currProgress_error is present, the label shows it instead of the info text.
        assertEquals("no template", ((Label) view.getControl("labelap")).getText());

        view.close();
        // Closing before completion puts stop=true into the cached entry.
        assertEquals(true, SerializationUtils.fromJsonString(CACHE.get(tag), Map.class).get("stop"));
    }
}
