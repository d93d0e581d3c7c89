// Stand-in for the host platform: written from the project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The tree beside a tree list: nodes are rows of the tree entity (id, name), under a root node "0".
 * Query param "order" is "field asc|desc".
 */
public class TreeListModel {
    private final String treeEntity;
    private final TreeNode root = new TreeNode(null, "0", "");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private Object currentNodeId = "0";

    public TreeListModel(String treeEntity) {
        this.treeEntity = treeEntity;
    }

    public TreeNode getRoot() {
        return root;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Replaces the node's children with the tree entity's rows the tree filter selects. */
    public void loadChildren(String nodeId) {
        TreeNode node = root.getTreeNode(nodeId);
        if (node == null) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(Store.select(treeEntity, treeFilter.toArray(new QFilter[0])));
        Object order = queryParas.get("order");
        if (order != null) {
            String[] parts = order.toString().trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            rows.sort((a, b) -> (desc ? -1 : 1) * Store.compare(a.get(parts[0]), b.get(parts[0])));
        }
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject row : rows) {
            children.add(new TreeNode(nodeId, String.valueOf(row.getPkValue()), row.getString("name")));
        }
        node.setChildren(children);
    }
}
