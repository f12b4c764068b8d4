/*
 * Maps a list operation key to the localized text shown when that operation is tried on an
 * old-version data model. Keys not listed mean the operation is allowed and yield null.
 */
package kd.fi.v2.fah.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 旧版数据模型不支持的列表操作及其提示
 */
public class ModelOperateMessage {

    /**
     * 操作对旧版模型的提示；旧版模型支持的操作为null
     */
    public static String getMessage(String operateKey) {
        // A null key throws NullPointerException, because a switch on a String dereferences it.
        switch (operateKey) {
            case "publish":
                return ResManager.loadKDString("旧版模型不支持发布。", "ModelOperateMessage_0", "fi-ai-formplugin");
            // Enabling and disabling share one message.
            case "enabledonothing":
            case "disenable":
                return ResManager.loadKDString("旧版模型不支持在此启用或禁用。", "ModelOperateMessage_1", "fi-ai-formplugin");
            case "viewtablename":
                return ResManager.loadKDString("旧版模型不支持查看表名。", "ModelOperateMessage_2", "fi-ai-formplugin");
            case "versionrecord":
                return ResManager.loadKDString("旧版模型没有版本记录。", "ModelOperateMessage_3", "fi-ai-formplugin");
            case "export":
                return ResManager.loadKDString("旧版模型不支持迁出。", "ModelOperateMessage_4", "fi-ai-formplugin");
            default:
                return null;
        }
    }
}
