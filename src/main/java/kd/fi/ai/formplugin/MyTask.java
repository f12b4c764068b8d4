/*
 * Runnable that runs one bill operation over a set of ids in batches of 500 and reports progress
 * through a distributed cache entry keyed by progressTag. Before each batch it reads that JSON
 * state and stops if the state is missing or has stop set to true. After each batch it re-reads
 * the state, writes a percent capped at 99 and a count message, and stores the state back. At the
 * end it writes 100, a completion or stopped message, the joined errors, the merged
 * OperationResult and the successful ids. The progress entry must exist in the cache before run
 * starts, or no batch runs.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 生成凭证后台任务：分批执行单据的生成凭证操作，并把进度写入进度标识对应的分布式缓存，供进度界面 GenVoucherTip 轮询
 */
public class MyTask implements Runnable {

    private static final String currTaskKey = "currProgress";
    /**
     * 每批单据数
     */
    private static final int BATCH_SIZE = 500;

    private final RequestContext ctx;
    private final String pageId;
    private final Set<Object> ids;
    private final String entityId;
    private final String progressTag;
    private final String operateKey;
    private final String optionStr;

    public MyTask(RequestContext ctx, String pageId, Set<Object> ids, String entityId, String progressTag,
            String operateKey, String optionStr) {
        this.ctx = ctx;
        this.pageId = pageId;
        this.ids = ids;
        this.entityId = entityId;
        this.progressTag = progressTag;
        this.operateKey = operateKey;
        this.optionStr = optionStr;
    }

    @Override
    public void run() {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        OperateOption option = OperateOption.create();
        if (optionStr != null && !optionStr.isEmpty()) {
            // optionStr is a JSON object; each key and value becomes a string operation variable,
            // and null values stay null.
            Map<?, ?> variables = SerializationUtils.fromJsonString(optionStr, Map.class);
            variables.forEach((k, v) -> option.setVariableValue(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        // The ids are copied to a list so they can be sliced by index. A null id set gives an
        // empty list, and then only the final state is written.
        List<Object> all = new ArrayList<>(ids == null ? new ArrayList<>() : ids);
        List<Object> successIds = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean stopped = false;
        for (int start = 0; start < all.size(); start += BATCH_SIZE) {
            Map<String, Object> state = read(cache);
            // 界面关闭时写入 stop 标识，剩余批次不再执行
            if (state == null || Boolean.TRUE.equals(state.get("stop"))) {
                stopped = true;
                break;
            }
            List<Object> batch = all.subList(start, Math.min(start + BATCH_SIZE, all.size()));
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId, batch.toArray(), option);
            successIds.addAll(result.getSuccessPkIds());
            errors.addAll(result.getErrors());
            // Counts the ids processed so far: with 1200 ids this is 500, then 1000, then 1200.
            int done = Math.min(start + BATCH_SIZE, all.size());
            // The state is re-read after the operation so that a stop flag written meanwhile is
            // kept. If the entry has vanished, the earlier state is updated instead.
            Map<String, Object> latest = read(cache);
            if (latest != null) {
                state = latest;
            }
            // The integer percent is capped at 99 so that only the final write shows 100. With
            // 1200 ids the batches report 41, 83 and then 99 instead of 100.
            state.put(currTaskKey, Math.min(99, done * 100 / all.size()));
            state.put(currTaskKey + "_info", String.format(ResManager.loadKDString("已处理 %1$s/%2$s 张单据", "MyTask_0", "fi-ai-formplugin"), done, all.size()));
            cache.put(progressTag, SerializationUtils.toJsonString(state));
        }
        Map<String, Object> state = read(cache);
        if (state == null) {
            // The entry may have been removed, so a new state is started so that the result can
            // still be written.
            state = new HashMap<>(8);
        }
        OperationResult total = new OperationResult();
        total.getSuccessPkIds().addAll(successIds);
        errors.forEach(total::addError);
        state.put(currTaskKey, 100);
        state.put(currTaskKey + "_info", stopped ? ResManager.loadKDString("已停止生成凭证。", "MyTask_1", "fi-ai-formplugin")
                : ResManager.loadKDString("生成凭证完成。", "MyTask_2", "fi-ai-formplugin"));
        if (!errors.isEmpty()) {
            state.put(currTaskKey + "_error", String.join("\n", errors));
        }
        // The success ids and errors from every batch are merged into one result so the progress
        // page reads a single outcome.
        state.put("OperationResult", SerializationUtils.toJsonString(total));
        state.put("billids", SerializationUtils.toJsonString(successIds));
        cache.put(progressTag, SerializationUtils.toJsonString(state));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read(DistributeCache cache) {
        String json = cache.get(progressTag);
        return json == null ? null : SerializationUtils.fromJsonString(json, Map.class);
    }
}
