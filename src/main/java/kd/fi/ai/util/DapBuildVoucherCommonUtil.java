/*
 * Two helpers for voucher generation. One checks whether an app is listed in the openMappingType
 * system parameter. The other lists a bill's operations from its form metadata as combo items.
 */
package kd.fi.ai.util;

import kd.bos.metadata.MetadataFiles;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.ArrayList;

/**
 * 生成凭证的公共方法
 */
public class DapBuildVoucherCommonUtil {
    /** 系统参数：开启通用映射类型的应用 */
    private static final String OpenMappingTypeKey = "openMappingType";

    /**
     * 应用是否开启了通用（业财）映射类型：系统参数 openMappingType 下配置了该应用
     */
    public static boolean getAiSystemParamToOpenMappingType(String appId) {
        // Each list element is compared whole by equals, so only an exact app id counts.
        return SysParamConfig.getListFromDB(OpenMappingTypeKey).contains(appId);
    }

    /**
     * 单据的全部操作，作为下拉项（操作标识为值）；addBlank 为 true 时首项为空选项
     */
    public static List<ComboItem> getAllOperationFromBill(String billType, boolean addBlank) {
        List<ComboItem> items = new ArrayList<>();
        if (addBlank) {
            // The blank item has an empty value, so no operation can be chosen.
            items.add(new ComboItem(new LocaleString(), ""));
        }
        JSONObject meta = MetadataFiles.get(billType);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                // Captions are the operation keys themselves; a form without metadata or
                // operations yields only the optional blank item.
                items.add(new ComboItem(new LocaleString(key), key));
            }
        }
        return items;
    }
}
