// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * Org groups (tctb_org_group_latest: taxtype, status "2" = in force, effectdate, invaliddate, entry orgrow with orgid
 * and declaration) and org trees.
 */
public class OrgUtils {

    private static QFilter[] groupFilters(QFilter orgFilter, String taxType, Date startDate, Date endDate) {
        return new QFilter[]{orgFilter, new QFilter("status", "=", "2"), new QFilter("taxtype", "=", taxType),
                new QFilter("effectdate", "<=", startDate),
                new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate))};
    }

    /** The declaration method of each org in the groups in force for the tax type over the period. */
    public static Map<Long, String> getOrgGroupDeclaration(List<Long> orgIds, String taxType, Date startDate, Date endDate) {
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid,orgrow.declaration",
                groupFilters(new QFilter("orgrow.orgid", "in", orgIds), taxType, startDate, endDate))) {
            result.put(row.getLong("orgrow.orgid"), row.getString("orgrow.declaration"));
        }
        return result;
    }

    public static String getOrgGroupDeclaration(Long orgId, String taxType, Date startDate, Date endDate) {
        return getOrgGroupDeclaration(Collections.singletonList(orgId), taxType, startDate, endDate).get(orgId);
    }

    /** Every member org of the groups in force that hold the org. */
    public static List<Long> getOrgGroupDetails(Long orgId, String taxType, Date startDate, Date endDate) {
        List<Object> groupIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_group_latest", "id,orgrow.orgid",
                groupFilters(new QFilter("orgrow.orgid", "=", orgId), taxType, startDate, endDate))) {
            groupIds.add(row.get("id"));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid",
                new QFilter[]{new QFilter("id", "in", groupIds)})) {
            if (!orgIds.contains(row.getLong("orgrow.orgid"))) {
                orgIds.add(row.getLong("orgrow.orgid"));
            }
        }
        return orgIds;
    }

    public static String getOrgStatusById(String orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "status", new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
        return org == null ? null : org.getString("status");
    }

    /** Limits an org F7 of a list filter to the enabled, audited tax orgs that are taxpayers. */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        args.getCustomQFilters().add(new QFilter("id", "in",
                TaxcOrgDataServiceHelper.queryUsableTaxcOrgIds(new QFilter("istaxpayer", "=", Boolean.TRUE))));
    }

    /** Fills the tree with the permitted tax orgs under one root and caches the root under the tree's key. */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        TreeNode root = new TreeNode("", "0", "");
        for (DynamicObject org : TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true)) {
            root.getChildren().add(new TreeNode("0", org.getString("id"), org.getString("name")));
        }
        treeView.addNode(root);
        cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
    }
}
