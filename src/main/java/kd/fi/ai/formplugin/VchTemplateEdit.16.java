package kd.fi.ai.formplugin;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.EntityFieldUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    private Log logger = LogFactory.getLog(VchTemplateEdit.class);
    private Boolean IsPropertyChanged = true;

    /**
     * 清空分录相关字段的值，并将币种和汇率恢复为默认设置
     */
    private void clearData(int i) {
        try {
            getModel().setValue("faccountdesc", "", i);
            getModel().setValue("faccounts", "", i);

            getModel().setValue("fexplanationdesc", "", i);
            getModel().setValue("fexplanation", "", i);

            getModel().setValue("fasstdesc", "", i);
            getModel().setValue("fassts", "", i);

            getModel().setValue("expiredatedesc", "", i);
            getModel().setValue("expiredate", "", i);

            getModel().setValue("cashflowdesc", "", i);
            getModel().setValue("cashflowvalue", "", i);

            getModel().setValue("mainfasstdesc", "", i);
            getModel().setValue("mainfassts", "", i);

            getModel().setValue("foriamountdesc", "", i);
            getModel().setValue("foriamount", "", i);
            getModel().setValue("flocalamountdesc", "", i);
            getModel().setValue("flocalamount", "", i);


            getModel().setValue("foricurrency", "@bookCurrencyID", i);

            // Fixed-rate default whose exp is empty, so the page-cache entry for this row is
            // cleared below rather than stored.
            String pro = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"fix\\\",\\\"fix\\\":\\\"1\\\",\\\"exp\\\":\\\"\\\",\\\"name\\\":\\\"1\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
            VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(pro, VchReturnData.class);

            VchTplRate vchTplRate = (VchTplRate) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
            // These two values are written without a row index, unlike the other fields cleared in
            // this method.
            getModel().setValue("fratedesc", vchTplRate.getName());
            getModel().setValue("fratenew", retData.getDataStr());
            if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                String currency = (String) getModel().getValue("foricurrency", i);
                if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
                    // Held false only while the three rate fields below are cleared, then set back
                    // to true.
                    IsPropertyChanged = false;
                    //币种不是账簿本位币时不允许使用固定汇率，清空该行的汇率设置
                    getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率”。", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
                    getModel().setValue("frate", null, i);
                    getModel().setValue("fratenew", null, i);
                    getModel().setValue("fratedesc", null, i);
                    IsPropertyChanged = true;
                }
            }

            // The cache key is per row index, so each entry row keeps its own rate data.
            String key = CacheKey.getKey("ai_vchtemplatecachekey", i);
            if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                EntityFieldUtil.putPageCache(this.getPageCache(), key, retData);
            } else {
                EntityFieldUtil.clearPageCache(this.getPageCache(), key, retData);
            }

        } catch (Exception e) {
            // Any failure is logged at info level and swallowed, so the row can be left partly
            // cleared.
            logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }
    /*
     * 释放凭证模板锁
     */
    private void releaseLock(String templeteId) {
        // Throws NumberFormatException if the id is not numeric.
        Long pkValue = Long.parseLong(templeteId);
        // 释放锁
        HashSet<Long> set = new HashSet<Long>(1);
        set.add(pkValue);
        MutexVchTempleteUtil.batchRelease("ai_vchtemplete", set);
    }

    /*
     * 校验按钮权限
     */
    private boolean checkPermission(String permItem) {
        String appId = AppMetadataCache.getAppInfo("iep").getId(); // 应用标识
        // With no org filter cached, the check runs against org 0; an unparseable filter denies
        // access outright.
        Long orgId = 0L;
        try {
            String orgStr = getPageCache().get("orgfilter");
            if (StringUtils.isNotBlank(orgStr)) {
                orgId = Long.parseLong(orgStr);
            }
        } catch (NumberFormatException nms) {
            return false;
        }

        Long userId = ContextUtil.getUserId();
        String permItemId = permItem; // 权限点

        // Only a result of exactly 1 counts as granted.
        return 1 == PermissionServiceHelper.checkPermission(userId, orgId, appId, "ai_vchtemplate", permItemId);
    }

    /**
     * 离开编辑页事件
     */
    @Override
    public void pageRelease(EventObject e) {
        String templeteId = getPageCache().get("templeteId");
        if (StringUtils.isNotBlank(templeteId)) {
            Long pkValue = Long.parseLong(templeteId);
            HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
            // An empty map means nobody holds the lock, so there is nothing to release.
            if (map.isEmpty()) {
                return;
            }
            if (StringUtils.isNotBlank(map.get("id"))) {
                long syUserId = Long.parseLong(map.get("id"));
                long loginUserId = ContextUtil.getUserId();
                boolean isSameUser = syUserId == loginUserId;
                // The lock is released only by the user who holds it, so leaving the page never
                // frees another user's lock.
                if (isSameUser) {
                    releaseLock(templeteId);
                }
            }
        }
    }

    private void checkErrorVchtemplateToSave(String errorMessage) {
        getView().showMessage(errorMessage);
        // Records the failed check in the page cache as the string "false".
        getPageCache().put("saveCheck", "false");
        logger.info("--DAP--" + errorMessage);
    }


}
