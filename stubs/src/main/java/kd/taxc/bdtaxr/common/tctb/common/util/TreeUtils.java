// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * Org trees: the root node built by OrgUtils.buildOrgTree is cached in the page cache under the tree's key.
 */
public class TreeUtils {

    /** The permitted tax orgs (tctb_taxorg rows: id, number, name), only the enabled ones when onlyEnabled. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean onlyEnabled) {
        QFilter filter = permOrgs.hasAllOrgPerm() ? new QFilter("id", "!=", 0L) : new QFilter("id", "in", permOrgs.getHasPermOrgs());
        if (onlyEnabled) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        return QueryServiceHelper.query(TaxcOrgDataServiceHelper.ENTITY, "id,org.number as number,org.name as name", new QFilter[]{filter});
    }

    /** The node of the cached tree with the id, or null. */
    public static TreeNode getTreeNode(IPageCache cache, TreeView treeView, String nodeId) {
        String json = cache.get(treeView.getKey());
        if (json == null || nodeId == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(json, TreeNode.class).getTreeNode(nodeId, 100);
    }

    /** Focuses the node and clicks it, so the tree's click listeners run. */
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        TreeNode node = getTreeNode(cache, treeView, nodeId);
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /** Checks the first org under the root. */
    public static void checkFirstNode(IPageCache cache, TreeView treeView) {
        String json = cache.get(treeView.getKey());
        if (json != null) {
            List<TreeNode> children = SerializationUtils.fromJsonString(json, TreeNode.class).getChildren();
            if (children != null && !children.isEmpty()) {
                checkNode(cache, treeView, children.get(0).getId());
            }
        }
    }
}
