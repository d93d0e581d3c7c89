// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class SearchUtil {
    /** The nodes under root (root included, depth first) whose text contains the search text. */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> out = new ArrayList<>();
        for (TreeNode node : flatten(root, new ArrayList<>())) {
            if (text != null && node.getText() != null && node.getText().contains(text)) {
                out.add(node);
            }
        }
        return out;
    }

    /**
     * Moves the check to the previous (key = btns[0]) or next node, depth first, of the tree cached
     * under cacheKey, from the node this method checked last (the root at first); the button at an end
     * of the tree is disabled.
     */
    public static void getLeftOrRight(IPageCache cache, IFormView view, String key, TreeView tree, String[] btns, String cacheKey) {
        String json = cache.get(cacheKey);
        if (json == null) {
            return;
        }
        List<TreeNode> nodes = flatten(SerializationUtils.fromJsonString(json, TreeNode.class), new ArrayList<>());
        int at = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(cache.get(cacheKey + "_searchnode"))) {
                at = i;
            }
        }
        at = Math.max(0, Math.min(nodes.size() - 1, at + (key.equals(btns[0]) ? -1 : 1)));
        cache.put(cacheKey + "_searchnode", nodes.get(at).getId());
        TreeUtils.checkNode(cache, tree, nodes.get(at).getId());
        view.setEnable(at > 0, btns[0]);
        view.setEnable(at < nodes.size() - 1, btns[1]);
    }

    private static List<TreeNode> flatten(TreeNode node, List<TreeNode> out) {
        if (node != null) {
            out.add(node);
            if (node.getChildren() != null) {
                for (TreeNode child : node.getChildren()) {
                    flatten(child, out);
                }
            }
        }
        return out;
    }
}
