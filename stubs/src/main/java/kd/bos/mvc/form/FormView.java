// Stand-in for the host platform's form view: the plug-ins, model and controls of one open form; it keeps
// what the form shows (messages, shown forms, enabled and visible states) for the caller to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.metadata.MetadataFiles;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** Control classes by the type a metadata file gives them. */
    public static final Map<String, Supplier<Control>> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("button", Button::new);
        CONTROL_TYPES.put("label", Label::new);
        CONTROL_TYPES.put("toolbar", Toolbar::new);
        CONTROL_TYPES.put("search", Search::new);
        CONTROL_TYPES.put("treeview", TreeView::new);
        CONTROL_TYPES.put("entrygrid", EntryGrid::new);
        CONTROL_TYPES.put("basedata", BasedataEdit::new);
        CONTROL_TYPES.put("mulbasedata", MulBasedataEdit::new);
        CONTROL_TYPES.put("combo", ComboEdit::new);
        CONTROL_TYPES.put("billlist", kd.bos.list.BillList::new);
        CONTROL_TYPES.put("splitcontainer", kd.bos.form.control.SplitContainer::new);
        CONTROL_TYPES.put("histogramchart", kd.bos.form.chart.HistogramChart::new);
        CONTROL_TYPES.put("f7selectedlist", kd.bos.list.F7SelectedList::new);
        CONTROL_TYPES.put("container", kd.bos.form.container.Container::new);
        CONTROL_TYPES.put("timeline", kd.bos.form.control.Timeline::new);
        CONTROL_TYPES.put("itemclasstype", kd.bos.form.field.ItemClassTypeEdit::new);
        CONTROL_TYPES.put("filtercontainer", kd.bos.filter.FilterContainer::new);
        CONTROL_TYPES.put("progressbar", kd.bos.form.control.ProgressBar::new);
        CONTROL_TYPES.put("codeedit", kd.bos.form.control.CodeEdit::new);
        CONTROL_TYPES.put("tab", kd.bos.form.container.Tab::new);
        CONTROL_TYPES.put("filtergrid", kd.bos.form.control.FilterGrid::new);
    }

    private static final Map<String, FormView> PAGES = new HashMap<>();
    private final FormShowParameter parameter;
    private MainEntityType type;
    private final FormView parent;
    private FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private MainEntityType originalType;
    private boolean customControlsChanged;
    private kd.bos.dataentity.entity.LocaleString formTitle;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private String confirmCustomValue;

    public FormView(FormShowParameter parameter, MainEntityType type, FormView parent) {
        this.parameter = parameter;
        this.type = type;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.model = new FormDataModel(type, this);
        PAGES.put(parameter.getPageId(), this);
    }

    /** A plug-in replaced the form's entity type before its data was made. */
    public void setEntityType(MainEntityType newType) {
        if (originalType == null) {
            originalType = this.type;
        }
        this.type = newType;
        this.model = new FormDataModel(newType, this);
        customControlsChanged = false;
    }

    /**
     * After a plug-in changed its custom controls, the next request asks the plug-ins for the entity type again
     * (getEntityType); the data moves to a model of the new type.
     */
    private void refreshEntityType() {
        refreshEntityTypeNow();
    }

    /**
     * A request asks for a field the form's dynamic entity type does not have yet: the plug-ins give the entity
     * type again (getEntityType) and the data moves to a model of it. Returns whether the model was replaced.
     */
    public boolean refreshEntityTypeNow() {
        if (originalType == null) {
            return false;
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(originalType);
        new ArrayList<>(plugins).forEach(p -> p.getEntityType(args));
        if (args.getNewEntityType() != null) {
            FormDataModel next = new FormDataModel(args.getNewEntityType(), this);
            next.copyFrom(model);
            type = args.getNewEntityType();
            model = next;
            return true;
        }
        return false;
    }

    /** The root control of the form, holding the controls made so far. */
    public kd.bos.form.container.FormRoot getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(getEntityId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        formTitle = title;
    }

    /** The title a plug-in gave the form, or null. */
    public kd.bos.dataentity.entity.LocaleString getFormTitle() {
        return formTitle;
    }

    /** Custom controls (dynamic fields) of the form changed. */
    public void addCustomControls(String... keys) {
        customControlsChanged = true;
    }

    /** The client is sent the metadata of a control, e.g. the columns of a dynamic entry grid. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /** The metadata last sent for a control, or null. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** The client downloads a file by its url. */
    public void download(String url) {
        downloads.add(url);
    }

    /** A url opened in a new browser page counts as downloaded. */
    @Override
    public void openUrl(String url) {
        downloads.add(url);
    }

    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    /** Urls of the files downloaded, oldest first. */
    public List<String> getDownloads() {
        return downloads;
    }

    /** Enables or disables fields of one entry row. */
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, enable);
        }
    }

    /** Whether a field of an entry row is enabled: true unless a plug-in disabled it. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, true);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormDataModel getModel() {
        if (customControlsChanged && originalType != null) {
            customControlsChanged = false;
            refreshEntityType();
        }
        return model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    /** The page cache of the open page with that id. */
    public static IPageCache pageCacheOf(String pageId) {
        return PAGES.get(pageId).getPageCache();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(pageCache);
            }

            @Override
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // control keys are lower case; the platform finds a control whatever case the caller writes
        key = key.toLowerCase();
        if (!controls.containsKey(key)) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            new ArrayList<>(plugins).forEach(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                args.getControl().setKey(key);
                args.getControl().setView(this);
                controls.put(key, args.getControl());
            }
        }
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject meta = type.getMeta() == null ? null : type.getMeta().getJSONObject("controls");
            String kind = meta == null ? null : meta.getString(k);
            if (kind == null) {
                kind = "billlistap".equals(k) ? "billlist" : "toolbarap".equals(k) ? "toolbar" : kindOfField(k);
            }
            Control c = CONTROL_TYPES.getOrDefault(kind, Control::new).get();
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** The control kind of an entry (entrygrid) or field (its field type), or null. */
    private String kindOfField(String k) {
        for (kd.bos.entity.EntryType e : type.getEntryTypes()) {
            // the rows of a multi-select basedata field are no entry grid
            if (e.getName().equals(k) && !(type.getProperty(k) instanceof kd.bos.entity.property.MulBasedataProp)) {
                return "entrygrid";
            }
        }
        kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(k);
        for (kd.bos.entity.EntryType e : type.getEntryTypes()) {
            p = p == null ? e.getProperty(k) : p;
        }
        if (p instanceof kd.bos.entity.property.MulBasedataProp) {
            return "mulbasedata";
        }
        return p instanceof kd.bos.entity.property.BasedataProp ? "basedata" : p instanceof kd.bos.entity.property.ComboProp ? "combo" : null;
    }

    /** The filter containers the plug-ins use build their columns (before the data is bound). */
    public void initFilterContainers() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.filter.FilterContainer) {
                ((kd.bos.filter.FilterContainer) c).init();
            }
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        shownForms.add(p);
        String id = p instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) p).getBillFormId() : p.getFormId();
        if (MetadataFiles.get(id) != null) {
            // the opened form gets its custom parameters as the client sends them: serialized values
            p.setCustomParams(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams())));
            children.add(Host.open(p, this));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void updateView(String... keys) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin p : parent.getPlugins()) {
                if (callBack.getPlugin() == p || callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(e);
                }
            }
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, types, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, types, callBack, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customVaule) {
        confirm = callBack;
        confirmMessage = message;
        confirmCustomValue = customVaule;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs beforeDoOperation, the operation and afterDoOperation. The metadata's "operations" maps an
     * operation key to a standard operation (save, delete, submit, audit, enable, disable, close, ...).
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = type.getMeta() == null ? null : type.getMeta().getJSONObject("operations");
        String kind = ops != null && ops.getString(operateKey) != null ? ops.getString(operateKey) : operateKey;
        FormOperate op = "save".equals(kind) ? new kd.bos.entity.operate.Save(operateKey, option, this) : new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                messages.add(before.getCancelMessage());
            }
            return result;
        }
        result = runOperation(kind, option, result);
        for (String error : result.getErrors()) {
            messages.add(error);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The operation itself, on the form's data. */
    protected OperationResult runOperation(String kind, OperateOption option, OperationResult result) {
        switch (kind) {
            case "close":
                close();
                return result;
            case "refresh":
                if (type.hasTable() && model.getDataEntity().getDataEntityState().isFromDatabase()) {
                    model.setDataEntity(EntityStore.loadById(type, model.getDataEntity().getPkValue()));
                }
                return result;
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "delete":
            case "enable":
            case "disable":
                return type.hasTable() ? OperationServiceHelper.executeOperate(kind, type.getName(),
                        new Object[] {model.getDataEntity()}, option) : result;
            default:
                if (kind.startsWith("deleteentry:")) {
                    // deletes the selected rows of the entry the metadata names, e.g. "deleteentry:entryentity"
                    String entry = kind.substring("deleteentry:".length());
                    kd.bos.form.control.AbstractGrid grid = getControl(entry);
                    int[] selected = grid.getSelectRows();
                    model.deleteEntryRows(entry, selected);
                    // the focus moves to the row before the first deleted one
                    int left = getModel().getEntryRowCount(entry);
                    int focus = selected.length == 0 ? -1 : Math.min(java.util.Arrays.stream(selected).min().getAsInt(), left - 1);
                    grid.selectRows(focus < 0 ? new int[0] : new int[] {focus});
                    getModel().setEntryCurrentRowIndex(entry, focus);
                } else if (kind.startsWith("newentry:")) {
                    // the new row gets the focus
                    String entry = kind.substring("newentry:".length());
                    int row = model.createNewEntryRow(entry);
                    getModel().setEntryCurrentRowIndex(entry, row);
                    ((kd.bos.form.control.AbstractGrid) getControl(entry)).selectRows(row);
                }
                return result;
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        messages.addAll(result.getErrors());
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    /** The client proxy records the actions sent to the browser; other services are not offered. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (action, param) -> clientActions.add(new Object[] {action, param});
        }
        if (serviceClass == kd.bos.form.IPageCache.class) {
            return (T) getPageCache();
        }
        if (serviceClass == kd.bos.entity.datamodel.IDataModel.class) {
            return (T) getModel();
        }
        return null;
    }

    /** Actions sent to the client, each as (action, parameter). */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    // ---------------------------------------------------------------- what the user does and sees

    /** The user clicks a button or other control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** The user clicks a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        Control bar = getControl(toolbarKey);
        boolean go = !(bar instanceof Toolbar) || ((Toolbar) bar).itemClick(itemKey, operationKey);
        if (go && operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The entry grids that have bind listeners bind the rows they show. */
    public void bindEntryGrids() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
    }

    /** The client sends a custom event (a key press, a custom control's event) to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        new ArrayList<>(plugins).forEach(p -> p.customEvent(e));
    }

    /** The user answers the open confirm; its callback hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener callBack = confirm;
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBack.getCallBackId(), result, confirmCustomValue);
        if (callBack.getPlugin() instanceof IConfirmCallBack) {
            ((IConfirmCallBack) callBack.getPlugin()).confirmCallBack(e);
        } else {
            new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(e));
        }
    }

    /** The question of the open confirm, or null. */
    public String getConfirmMessage() {
        return confirm == null ? null : confirmMessage;
    }

    /** The last form this form opened. */
    public FormView getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** Messages and notifications shown, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Parameters of the forms this form showed, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The forms this form opened, oldest first. */
    public List<FormView> getChildren() {
        return children;
    }

    /** Whether a control is enabled: true unless a plug-in disabled it. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Whether a control is visible: true unless a plug-in hid it. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
