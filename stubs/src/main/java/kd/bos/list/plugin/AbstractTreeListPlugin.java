// Stand-in for the host platform: written from the project's calls.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

/** A list with a tree of groups beside it. */
public class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Loads the children of the node from the tree entity with the tree filter and query params. */
    public void refreshNode(RefreshNodeEvent e) {
        getTreeModel().loadChildren(String.valueOf(e.getNodeId()));
    }
}
