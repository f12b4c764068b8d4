// Stand-in for the host platform's tree list plug-in: a list with a tree of groups beside it.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private final kd.bos.list.TreeModel treeModel = new kd.bos.mvc.list.TreeListModel();

    public kd.bos.list.TreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
