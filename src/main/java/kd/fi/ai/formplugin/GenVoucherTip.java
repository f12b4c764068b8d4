/*
 * Shows a progress dialog for a voucher generation run and launches that run on a background
 * thread. A per-page tag kept in the page cache keys a JSON map in a distributed cache, and each
 * onProgress call reads progress, info and error entries from it. The first call that finds no
 * entry writes an initial map and starts the task with the ids, entity, operation key and option
 * passed in as parameters. At 100 percent the entry is removed, the result goes to the parent and
 * the dialog closes; closing earlier writes a stop flag into the map.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

public class GenVoucherTip extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Prefix of the shared map keys: currProgress holds the percent, currProgress_info the message
     * and currProgress_error an error text.
     */
    private static final String currTaskKey = "currProgress";
    private static final String TASKID = "taskid";
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * 当前进度缓存key
     */
    public static final String CACHEKEY_PROGRESS = "progress";
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    public static final String PROGRESS_TAG = "progress_tag_cache";
    public static final String ErrorMsg = "errormsg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tag is made once per page from a generated id, "-dap-" and the pageid parameter, or
        // a random UUID if none is passed, e.g. id-dap-pageid.
        String progress_tag = this.getPageCache().get(PROGRESS_TAG);
        if (progress_tag == null) {
            Object pageid = this.getView().getFormShowParameter().getCustomParam("pageid");
            String newPageId = pageid != null ? pageid.toString() : UUID.randomUUID().toString();
            String curr_task_tag = DBServiceHelper.genStringId() + "-dap-" + newPageId;
            this.getPageCache().put(PROGRESS_TAG, curr_task_tag);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
        // Starting the bar begins the onProgress callbacks; the generation run itself is launched
        // from the first of them.
        bar.start();
    }

    public void onProgress(ProgressEvent event) {
        String progress_tag = this.getPageCache().get(PROGRESS_TAG);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String currProgress = distributeCache.get(progress_tag);
        // No entry means nothing has started yet: report 0 and call start, which writes the entry
        // so later calls skip this branch.
        if (null == currProgress) {
            event.setProgress(0);
            start();
            setProgressTip(ResManager.loadKDString("正在开始处理分批...", "GenVoucherTip_0", "fi-ai-formplugin"));
            return;
        }

        Map<String, Object> cacheDataMap = new HashMap<>(8);
        // The percent is cast to Integer, so it must be stored in the map as a whole number.
        cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        int currprogress = 0;
        String message = "";
        Object progress = cacheDataMap.get(currTaskKey);
        Object info = cacheDataMap.get(currTaskKey + "_info");
        Object error = cacheDataMap.get(currTaskKey + "_error");

        if (progress != null) {
            currprogress = (Integer) progress;
        }

        if (info != null) {
            message = (String) info;
        }

        // At 100 or more, OperationResult, billids and error are copied as strings next to the
        // pageid parameter, and the cache entry is removed before the map is returned and the view
        // closes.
        if (currprogress >= 100) {
            Object operationResult = cacheDataMap.get("OperationResult");
            Object billidstr = cacheDataMap.get("billids");
            Map<String, String> data = new HashMap<>();
            data.put("pageid", this.getView().getFormShowParameter().getCustomParam("pageid"));
            if (operationResult != null) {
                data.put("OperationResult", operationResult.toString());
            }
            if (billidstr != null) {
                data.put("billids", billidstr.toString());
            }
            if (error != null) {
                data.put("error", error.toString());
            }
            distributeCache.remove(progress_tag);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
            this.getView().close();
        }

        // An error text replaces the info message shown under the bar.
        if (error != null) {
            message = (String) error;
            progress = 100;
        }

        event.setProgress(currprogress);
        setProgressTip(message);
    }

    private void setProgressTip(String tip) {
        Label lblTip = this.getControl("labelap");
        lblTip.setText(tip);
    }

    private void start() {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        Map<String, Object> result = new HashMap<>(8);
        // The initial map marks the run as started at 0 with a starting message; it is written
        // before the task launches so later polls do not call start again.
        result.put(CACHEKEY_STARTPROPGRESS, "true");
        result.put(currTaskKey, 0);
        result.put(currTaskKey + "_info", ResManager.loadKDString("开始执行生成凭证，正在调用生成凭证操作，正在校验待生成凭证数据...", "GenVoucherTip_1", "fi-ai-formplugin"));
        String progress_tag = this.getPageCache().get(PROGRESS_TAG);
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(result));
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.setPercent(0);

        String idstr = (String) this.getView().getFormShowParameter().getCustomParam("ids");
        // The ids parameter is a JSON collection parsed into a set before being handed to the
        // task.
        Set<Object> idSet = SerializationUtils.fromJsonString(idstr, Set.class);
        String entityid = (String) this.getView().getFormShowParameter().getCustomParam("entityid");
        String opKey = (String) this.getView().getFormShowParameter().getCustomParam("operateKey");
        String optionStr = (String) this.getView().getFormShowParameter().getCustomParam("option");
        // The current RequestContext is captured here and passed in because the task runs on a
        // pool thread outside this request.
        MyTask myTask = new MyTask(RequestContext.get(), this.getView().getPageId(), idSet, entityid,
                progress_tag, opKey, optionStr);
        ThreadPools.executeOnce("GenVoucherTip", myTask);
    }

    private String getTaskId() {
        return (String) this.getPageCache().get(TASKID);
    }

    private void stop() {
        String progress_tag = this.getPageCache().get(PROGRESS_TAG);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // With no entry there is nothing to flag; otherwise stop=true is added to the map and
        // written back, without ending the task itself.
        String currProgress = distributeCache.get(progress_tag);
        if (null == currProgress) {
            return;
        }

        Map<String, Object> cacheDataMap = new HashMap<>(8);
        cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        cacheDataMap.put("stop", true);
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(cacheDataMap));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing after completion also calls stop, but the entry was already removed at 100, so
        // stop returns early.
        this.stop();
    }

}
