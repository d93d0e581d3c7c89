/*
 * Prepares a declaration form for an organization and declare date. The tax office comes from the
 * organization's tax main data, and the tax period comes from WhsyjsfUtils, based on the first day
 * of the declare date's month. If a tcvat_nsrxx declaration of type whsyjsf exists for that
 * organization, period and tax authority, its id and bill number are reused; otherwise new ones
 * are generated. The results go into both the model and the page cache. A second method loads
 * totf_whsyjsf_zb main-table rows for a list of declaration ids as maps.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class WhsyjsfDeclareService {

    private static final String DECLAREDATE = "declaredate";
    private static final String ORG = "org";
    private static final String TAXOFFICE = "taxoffice";
    private static final String TOTF_WHSYJS_DECLARE_QUERY = "totf_whsyjs_declare_query";

    /**
     * 初始化期间
     */
    public static void initPeriod(IDataModel model, IFormView view, IPageCache cache, Long orgId) {
        // The declare date is read before the null-org check; when orgId is null the method
        // returns without touching the model or cache.
        Date declaredate = (Date) model.getValue(DECLAREDATE);
        if (null == orgId) {
            return;
        }
        DynamicObject taxMain = null;
        // The tax main lookup uses the organization held in the model, while the period and
        // declaration query below use the orgId argument.
        DynamicObject org = (DynamicObject)model.getValue(ORG);
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            taxMain = result.getData();
            model.setValue(TAXOFFICE,taxMain.getLong("taxoffice.id"));
        }
        // A declare date in the middle of a month becomes the first day of that month before the
        // tax limit and period are derived.
        Date date = DateUtils.getFirstDateOfMonth(declaredate);
        String taxlimit = WhsyjsfUtils.getTaxlimit(orgId, date);

        // With no tax limit, the declare date is cleared in both model and cache, so no stale
        // period is kept; nothing else is cached.
        if (null == taxlimit) {
            view.showTipNotification(ResManager.loadKDString("没有符合纳税期限的“征收品目”。","WhsyjsfDeclareService_0","taxc-totf", new Object[0]));
            model.setValue(DECLAREDATE,null);
            cache.put(DECLAREDATE,null);
            return;
        }

        // The map is expected to carry the keys startdate and enddate; an empty map takes the same
        // clearing path as a missing tax limit.
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, taxlimit);
        if (map.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有符合纳税期限的“征收品目”。","WhsyjsfDeclareService_0","taxc-totf", new Object[0]));
            model.setValue(DECLAREDATE,null);
            cache.put(DECLAREDATE,null);
            return;
        }

        Date startdate = map.get("startdate");
        Date enddate = map.get("enddate");
        // Defaults for a declaration that already exists and has a matching declare date; both are
        // changed below in the other cases.
        String operationStatus = "read";
        boolean refresh = false;

        // 查同申报表，无则新增
        Long sbbid;
        String sbbbillno;
        // Stays null when no tax main data was found; the taxauthority filter then uses null, and
        // the cache later stores the text "null".
        Long taxofficeid = null;
        if(taxMain != null){
            taxofficeid = taxMain.getLong("taxoffice.id");
        }
        QFilter q1 = new QFilter(ORG, "=", orgId);
        QFilter q2 = new QFilter("type", "=", "whsyjsf");
        QFilter q3 = new QFilter("skssqz", "=", enddate).and(new QFilter("skssqq", "=", startdate));
        QFilter q4 = new QFilter("taxauthority", "=", taxofficeid);

        // queryOne yields one matching declaration or null; the null branch below creates new
        // identifiers instead.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,declaredate,taxauthority", new QFilter[]{q1, q2, q3, q4});
        if (nsrxx != null) {
            // 申报日期与申报表申报日期一致为只读，否则为可编辑
            if(!model.getValue(DECLAREDATE).equals(nsrxx.getDate(DECLAREDATE))) {
                operationStatus = "edit";
            }
            sbbid = nsrxx.getLong("id");
            sbbbillno = nsrxx.getString("billno");
            Long taxoffice = nsrxx.getLong("taxauthority");
            // The declaration's own tax authority overrides the office set from the tax main data.
            model.setValue(TAXOFFICE,taxoffice);
        } else {
            operationStatus = "edit";
            // Id and bill number are generated for the query form key but are not saved here;
            // refresh is set to true so that later steps know the declaration is new.
            sbbid = DeclareServiceHelper.generateSBBId(TOTF_WHSYJS_DECLARE_QUERY);
            sbbbillno = DeclareServiceHelper.generateSBBNo(TOTF_WHSYJS_DECLARE_QUERY);
            refresh = true;
        }
        model.setValue("declarenumber", sbbbillno);
        model.setValue(DECLAREDATE, declaredate);

        // 缓存数据
        cache.put("sbbid", String.valueOf(sbbid));
        cache.put("sbbbillno",sbbbillno);
        // Dates are cached as formatted strings and ids as String.valueOf text, so readers of the
        // cache must parse them back.
        cache.put(DECLAREDATE, DateUtils.format(declaredate));
        cache.put("skssqq",DateUtils.format(startdate));
        cache.put("skssqz",DateUtils.format(enddate));
        cache.put("operationStatus", operationStatus);
        cache.put("refresh", String.valueOf(refresh));
        cache.put("taxoffice",String.valueOf(taxofficeid));
    }

    /**
     * Ids are turned into strings for the "in" filter; when there are no matching rows, the result
     * is an empty list, and each row is converted by AccountServiceHelper.dealMap.
     */
    public static List<Map<String,Object>> getWhsyjsfZbBySbbId(List<Long> sbbIds) {
        List<Map<String,Object>> data = new ArrayList<>(8);

        // 构建主表数据
        List<String> stringIds = sbbIds.stream().map(String::valueOf).collect(Collectors.toList());
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_whsyjsf_zb", "id,sbbid,ewblxh,isshow", new QFilter[]{new QFilter("sbbid","in", stringIds)});
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> temp = AccountServiceHelper.dealMap(dynamicObject);
                data.add(temp);
            }
        }
        return data;
    }

}
