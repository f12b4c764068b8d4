/*
 * Shows a data model's field groups and fields as a tree in a picker dialog and hands the chosen
 * field back to the opener. The model comes from the base64 'datamodel' custom parameter. getRoot
 * queries the model's groups and indexes them by parent long number, then generateRootTree
 * recurses down from a root whose id is the model number. Pressing btnok or double-clicking a node
 * calls returnDataToParent, which accepts only a field node, returns a JSON array of the
 * requester's control key, the field number and its caption, then closes the view.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.DataModelUtils;

/**
 * 数据模型字段选择界面插件
 */
public class FahDataModelFieldSelector extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Custom parameter holding the base64-serialized PairTuple whose key is the DataModelCfg to
     * display.
     */
    public static final String PARAM_DATAMODEL = "datamodel";
    /**
     * Custom parameter echoed back as the first element of the returned array, so the opener can
     * tell which of its controls asked.
     */
    public static final String CONTROL_KEY = "CONTROL_KEY";

    /*
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] btnNames = new String[]{"btnok", "btncancel"};
        addClickListeners(btnNames);

        // 设置树形点击事件
        TreeView tree = this.getControl("tv_fields");
        // Double-click selection depends on this registration; treeNodeDoubleClick does the same
        // as btnok.
        tree.addTreeNodeClickListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = this.getControl("tv_fields");
        // The whole tree is built in one pass and added as a single root node after the data is
        // bound.
        tree.addNode(this.getRoot());
    }

    public void click(EventObject evt) {

        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            this.returnDataToParent();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        returnDataToParent();
    }

    private void returnDataToParent() {
        TreeView tree = this.getControl("tv_fields");
        // A selection is rejected when there is no tree state or focused node, when the node is
        // flagged as a parent, or when it is the default system, head or entry group, so group
        // nodes cannot be returned.
        if (tree.getTreeState() == null || tree.getTreeState().getFocusNodeId() == null || (boolean) tree.getTreeState().getFocusNode().get("isParent")
                || tree.getTreeState().getFocusNodeId().equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())
                || tree.getTreeState().getFocusNodeId().equals(DefaultDataFieldGroupEnum.HEAD.getKey())
                || tree.getTreeState().getFocusNodeId().equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
            // 提示选择一个字段
            this.getView().showMessage(ResManager.loadKDString("请选择一个字段", "FahDataModelFieldSelector_0",
                    "fi-ai-formplugin"));
        } else {
            // 返回
            String[] returnData = new String[3];
            // Element order is fixed: 0 is the caller's control key, 1 is the focused node id (a
            // field number), 2 is the displayed field name.
            returnData[0] = (String) this.getView().getFormShowParameter().getCustomParam(CONTROL_KEY);
            returnData[1] = tree.getTreeState().getFocusNodeId();
            returnData[2] = (String) tree.getTreeState().getFocusNode().get("text");
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            this.getView().close();
        }
    }

    private TreeNode getRoot() {
        DataModelCfg dataModel = getDataModel();
        TreeNode root = new TreeNode();
        root.setId(dataModel.getNumber());
        // An unnamed model still gets a localized caption for the root; the root id stays the
        // model number because generateRootTree looks up the top-level groups by it.
        if (StringUtils.isEmpty(dataModel.getName())) {
            root.setText(ResManager.loadKDString("根节点", "FahDataModelFieldSelector_1", "fi-ai-formplugin"));
        } else {
            root.setText(dataModel.getName());
        }
        root.setIsOpened(true);

        DynamicObjectCollection groups = DataModelDaoImpl.queryDataGroupsByModelId(dataModel.getId());
        Map<String, List<DynamicObject>> groupMap = new HashMap<>();
        // 顶层节点特殊处理，挂在以model.number为编码的根节点下
        List<DynamicObject> defaultList = new ArrayList<>(3);
        // 解析groupMap
        for (DynamicObject group : groups) {
            // Groups with a parent long number are indexed under that parent; groups without one
            // are top-level. For example, group A with no parent and group B whose parent is A
            // give {model number: [A], A: [B]}.
            String parentNumber = group.getString("parent.longnumber");
            if (!kd.fi.v2.fah.utils.StringUtils.isEmpty(parentNumber)) {
                List<DynamicObject> list = groupMap.get(parentNumber);
                if (list == null) {
                    list = new ArrayList<>(1);
                    list.add(group);
                } else {
                    list.add(group);
                }
                // The list is stored only when the parent is not the entry group, not a direct
                // child of it by DataModelUtils.getParentLongNumber, and not the system group;
                // groups under those parents never enter the map and so never appear in the tree.
                if (!DefaultDataFieldGroupEnum.ENTRY.getKey().equals(parentNumber) && !DefaultDataFieldGroupEnum.ENTRY.getKey().equals(DataModelUtils.getParentLongNumber(parentNumber)) && !DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(parentNumber)) {
                    groupMap.put(parentNumber, list);
                }
            } else {
                // 顶层
                defaultList.add(group);
            }
        }
        // Top-level groups are keyed by the model number, which is the root node id, so the
        // recursion starts from them.
        groupMap.put(dataModel.getNumber(), defaultList);

        // 构建树
        generateRootTree(root, groupMap, dataModel);
        return root;
    }

    private DataModelCfg getDataModel() {
        FormShowParameter param = this.getView().getFormShowParameter();
        String modelStr = (String) param.getCustomParam(PARAM_DATAMODEL);
        PairTuple data = (PairTuple) SerializationUtils.deSerializeFromBase64(modelStr);
        // Only the key of the pair is read; its value part is ignored.
        return (DataModelCfg) data.getKey();
    }

    /*
     * 递归生成树
     */
    private void generateRootTree(TreeNode father, Map<String, List<DynamicObject>> groupMap, DataModelCfg dataModel) {
        // Recursion ends at a group whose long number has no entry in groupMap; field nodes are
        // never passed back into this method.
        List<DynamicObject> sons = groupMap.get(father.getId());
        if (sons == null || sons.size() == 0) {
            return;
        } else {
            for (DynamicObject son : sons) {
                String longnumber = son.getString("longnumber");
                TreeNode sonNode = new TreeNode();
                sonNode.setId(longnumber);
                sonNode.setText(son.getString("groupname"));
                sonNode.setIsOpened(true);
                // Fields are looked up in the model by the group's long number; a group with no
                // field collection still gets a node and its subgroups.
                DataModelFieldCollection dataModelFieldCollection = (DataModelFieldCollection) dataModel.get(longnumber);
                if (dataModelFieldCollection != null && dataModelFieldCollection.getCollections() != null) {
                    for (DataModelFieldCfg fieldCfg : dataModelFieldCollection.getCollections()) {
                        //系统分组下的字段不展示
                        if (sonNode.getId().equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                            continue;
                        }
                        TreeNode field = new TreeNode();
                        field.setId(fieldCfg.getNumber());
                        field.setText(fieldCfg.getName());
                        sonNode.addChild(field);
                    }
                }
                // Subgroups are appended after the group's own fields, and the son is attached to
                // its father only once its subtree is complete.
                generateRootTree(sonNode, groupMap, dataModel);
                father.addChild(sonNode);
            }
        }
    }

}
