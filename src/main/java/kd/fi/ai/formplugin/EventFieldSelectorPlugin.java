/*
 * Drives a field-picker dialog that shows selectable fields in the tv_fields tree and hands the
 * chosen field id back to the opening view. When the custom parameter AiMappingEdit is set, the
 * tree is built from the entity metadata of a serialized source or target bill, and the page cache
 * is flagged as mapping mode. Otherwise the tree lists the fields of an event class. OK, or a
 * double click on the focused leaf, returns the node id and closes the dialog; in mapping mode the
 * field text is appended after a comma.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.util.GLUtil;

/**
 * AI 事件字段选择插件
 */
public class EventFieldSelectorPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /** 参数名事件类 */
    public static final String PARAM_EVENTCLASS = "eventclass";
    /** 参数名是否显示分录 */
    public static final String PARAM_SHOWENTRY = "showentry";

    /**
     * These are the values of AiMappingEdit, each naming the custom parameter that holds the
     * serialized bill.
     */
    private static final String SOURCEBILL = "sourcebill";
    private static final String TARGETBILL = "targetbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click handles both buttons, and double clicks from the tree listener are routed back
        // into the same OK path.
        this.addClickListeners(new String[] {"btnok", "btncancel"});

        TreeView tree = this.getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        String aiMappingEdit = (String) param.getCustomParam("AiMappingEdit");
        TreeView tree = this.getControl("tv_fields");
        // Any non-blank AiMappingEdit selects the metadata tree, even a value other than the two
        // bill constants.
        if (StringUtils.isNotBlank(aiMappingEdit)) {
            tree.addNode(this.getRootAiMapping());
        } else {
            tree.addNode(this.getRoot());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            TreeView tree = this.getControl("tv_fields");

            // Nothing is returned unless a node has focus and that node is not a parent node.
            if (tree.getTreeState() == null || tree.getTreeState().getFocusNodeId() == null || (boolean) tree.getTreeState().getFocusNode().get("isParent")) {
                this.getView().showMessage(ResManager.loadKDString("请选择一个字段", "EventFieldSelectorPlugin_0", "fi-ai-formplugin"));
                return;
            }

            String nodeId = tree.getTreeState().getFocusNodeId();
            // 如果是映射操作，则把字段text文本也传过去
            if ("true".equals(this.getPageCache().get("isMapping"))) {
                String name = (String) tree.getTreeState().getFocusNode().get("text");
                nodeId = nodeId + "," + name;
                this.getPageCache().remove("isMapping");
            }
            this.getView().returnDataToParent(nodeId);
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    /**
     * A double click on a focused leaf returns its node id, with the field text in mapping mode.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeView tree = this.getControl("tv_fields");
        // Only a double click on the node that already has focus acts, and only when that node is
        // a leaf.
        if (tree.getTreeState() != null && String.valueOf(evt.getNodeId()).equals(tree.getTreeState().getFocusNodeId())
                && !(boolean) tree.getTreeState().getFocusNode().get("isParent")) {
            // the same as clicking OK on the focused leaf
            this.click(new EventObject(this.getControl("btnok")));
        }
    }

    private TreeNode getRoot() {
        DynamicObject evtClass = this.getEventClass();

        TreeNode root = new TreeNode();
        // The root id is the event class number, and the text falls back to a localized default
        // when the name is empty.
        root.setId(evtClass.getString("number"));
        if (StringUtils.isEmpty(evtClass.getString("name"))) {
            root.setText(ResManager.loadKDString("根节点", "EventFieldSelectorPlugin_1", "fi-ai-formplugin"));
        } else {
            root.setText(evtClass.getString("name"));
        }
        root.setIsOpened(true);

        // 添加可供选择的字段
        DynamicObjectCollection fields = evtClass.getDynamicObjectCollection("fieldentryentity");
        for (DynamicObject field : fields) {
            TreeNode node = new TreeNode();
            node.setId(field.getString("fieldname"));
            node.setText(field.getString("fieldalias"));
            node.setParentid(root.getId());
            // Fields typed entry are left out, so only plain fields appear, each as a leaf under
            // the root.
            if (field.getString("fieldtype") != null && field.getString("fieldtype").equals("entry")) {
                continue;
            }
            node.setLeaf(true);
            root.addChild(node);
        }
        return root;
    }

    private void addNode(IDataEntityProperty property, TreeNode node) {
        EntryProp entryProp = (EntryProp) property;
        // Walks the property collection of the entry's row type, so each entry field becomes a
        // child of node.
        DataEntityPropertyCollection entrycollection = entryProp._collectionItemPropertyType.getProperties();
        Iterator iteratorChild = entrycollection.iterator();
        while (iteratorChild.hasNext()) {
            IDataEntityProperty propertyChild = (IDataEntityProperty) iteratorChild.next();
            TreeNode nodeChild = new TreeNode();
            String idChild = propertyChild.getName();
            // Sub-entries are expanded into nodeChild before the id filter runs, the same way
            // getRootAiMapping handles entries.
            if (propertyChild instanceof SubEntryProp) {
                addNode(propertyChild, nodeChild);
            }
            // Properties named id, or whose name contains _id, are left out of the tree.
            if ("id".equals(idChild) || idChild.contains("_id")) {
                continue;
            }
            nodeChild.setId(idChild);
            if (propertyChild.getDisplayName() != null) {
                nodeChild.setText(propertyChild.getDisplayName().getLocaleValue());
            }
            node.addChild(nodeChild);
        }

    }

    // 获得AI映射定义表单的业务模型
    private TreeNode getRootAiMapping() {
        FormShowParameter param = this.getView().getFormShowParameter();
        DynamicObject obj = null;
        if (SOURCEBILL.equals(param.getCustomParam("AiMappingEdit"))) {
            // The chosen custom parameter holds a serialized bill restored with GLUtil; its id is
            // then used as the entity number for the metadata lookup.
            obj = (DynamicObject) GLUtil.fromSerializedString((String) param.getCustomParam(SOURCEBILL));
        } else if (TARGETBILL.equals(param.getCustomParam("AiMappingEdit"))) {
            obj = (DynamicObject) GLUtil.fromSerializedString((String) param.getCustomParam(TARGETBILL));
        }

        // An unknown mode or an empty parameter leaves obj null; the user sees a message and no
        // root is built.
        if (obj == null) {
            this.getView().showMessage(ResManager.loadKDString("表单不能为空", "EventFieldSelectorPlugin_2", "fi-ai-formplugin"));
            return null;
        }
        TreeNode root = new TreeNode();
        root.setId(obj.getString("id"));
        root.setIsOpened(true);
        root.setText(obj.getString("name"));

        MainEntityType et = MetadataServiceHelper.getDataEntityType(obj.getString("id"));
        DataEntityPropertyCollection collection = et.getProperties();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            TreeNode node = new TreeNode();
            IDataEntityProperty property = (IDataEntityProperty) iterator.next();
            String id = property.getName();
            // Entry properties get their child fields added under their node before the id filter,
            // so an entry whose name matches the filter is dropped together with its children.
            if (property instanceof EntryProp) {
                addNode(property, node);
            }
            if ("id".equals(id) || id.contains("_id")) {
                continue;
            }
            node.setId(id);
            if (property.getDisplayName() != null) {
                node.setText(property.getDisplayName().getLocaleValue());
            }
            root.addChild(node);
        }
        // Marks mapping mode for click, which then appends the field text to the returned id.
        this.getPageCache().put("isMapping", "true");
        return root;
    }

    private DynamicObject getEventClass() {
        DynamicObject evtClass = null;

        FormShowParameter param = this.getView().getFormShowParameter();
        Object eventClassPk = param.getCustomParam(PARAM_EVENTCLASS);

        // Without an eventclass parameter, the opening view's current data entity is used as the
        // event class, so the dialog must be opened from such a view.
        if (eventClassPk == null) {
            evtClass = this.getView().getParentView().getModel().getDataEntity(true);
        } else {
            // Otherwise the parameter is parsed as a long primary key of ai_eventclass.
            evtClass = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(eventClassPk.toString()), "ai_eventclass");
        }
        return evtClass;
    }
}
