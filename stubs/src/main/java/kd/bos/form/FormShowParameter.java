// Stand-in for the host platform's parameters of a form to show: its id, custom parameters and open style.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Keeps a form's show settings in fields and a custom-parameter map, starting in ADDNEW status;
 * setCustomParams merges into that map rather than replacing it.
 */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The style's values are taken over by this parameter's open style. */
    public void setOpenStyle(OpenStyle style) {
        if (style != openStyle) {
            openStyle.setShowType(style.getShowType());
            openStyle.setTargetKey(style.getTargetKey());
            openStyle.setFloatingDirection(style.getFloatingDirection());
            openStyle.setInlineStyleCss(style.getInlineStyleCss());
        }
    }

    /**
     * The flag is dropped in this stub, while the platform's parameter keeps it for its permission
     * check.
     */
    public void setHasRight(boolean hasRight) {
    }

    public void setShowTitle(boolean showTitle) {
    }
}
