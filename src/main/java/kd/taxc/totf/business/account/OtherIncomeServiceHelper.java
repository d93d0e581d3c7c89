/*
 * Builds QFilter lists for the other-fee ledger entities and queries them for a declaration: by
 * org, tax office, collection item, sub-item, period and declaration form id. It also resolves
 * sub-item names and ids, and assembles the list of collection item ids. The ledger builders share
 * one rule: when the period start equals its end, the declaration counts as per-time ("count"). In
 * that case a ledger only has to start on or before that day. Otherwise the ledger must lie inside
 * the period and match the given payment period. Rows whose sbbid is 0 or equals the given form id
 * are both accepted.
 */
package kd.taxc.totf.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 其他收费台账serviceHelper
 **/

public class OtherIncomeServiceHelper {

    /**
     * @param orgId     纳税人 id
     * @param skssqq    所属期起
     * @param skssqz    所属期止
     * @param type      征收品目id
     * @param taxoffice 税务机关 id
     * @param sbbId     申报表id
     */
    public static DynamicObjectCollection queryGhjfAccount(String orgId, Date skssqq, Date skssqz, String type,
                                                           Long taxoffice, Long sbbId, String limit, String zszmName) {
        String selectPrope = "id,startdate,enddate,taxableitem,deductitem,"
                + "taxrate,quickdeduction,taxdeduction,deductionamount,"
                + "zzsdeducttype,zzsdeductrate,bqyjse,jbrysfzjlx,"
                + "operatorno,operator,jbrphone,zszm";
        //拼接filter
        List<QFilter> filters = buildGhjfQFilterList(orgId, skssqq, skssqz, type, taxoffice, sbbId, limit);
        // With a sub-item name, rows are matched through the zszm reference's project name.
        // Without one, only rows whose zszm is 0 are kept.
        if (EmptyCheckUtils.isNotEmpty(zszmName)) {
            QFilter zszmFilter = new QFilter("zszm.projectname", "=", zszmName);
            filters.add(zszmFilter);
        } else {
            QFilter zszmFilter = new QFilter("zszm", "=", 0L);
            filters.add(zszmFilter);
        }
        //执行查询
        return QueryServiceHelper.query("totf_otherincome_account", selectPrope, filters.toArray(new QFilter[0]));
    }

    /**
     * 构造qFilterList
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param type
     * @param taxofficeId
     * @param sbbId
     * @param limit
     * @return
     */
    private static List<QFilter> buildGhjfQFilterList(String orgId, Date skssqq, Date skssqz, String type,
                                                      Long taxofficeId, Long sbbId, String limit) {
        // 查询条件参数
        List<QFilter> filters = new ArrayList<>();
        // The org condition is added only when orgId is not empty; a non-numeric orgId makes
        // Long.parseLong throw.
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        // Equal start and end mean a per-time declaration. The ledger must start on or before that
        // day and have payperiod "count", and limit is not used.
        if (skssqq.compareTo(skssqz) == 0) {
            QFilter startFilter = new QFilter("startdate", "<=", skssqq);
            filters.add(startFilter);
            QFilter payperiodFilter = new QFilter("payperiod", "=", "count");
            filters.add(payperiodFilter);
        } else {
            // In the periodic case the ledger must start no earlier than skssqq and end no later
            // than the month-end that DateUtils.getLastDateOfMonth2 gives for skssqz. Its
            // payperiod must also equal limit.
            QFilter startFilter = new QFilter("startdate", ">=", skssqq);
            filters.add(startFilter);
            QFilter endFilter = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth2(skssqz));
            filters.add(endFilter);
            QFilter limitFilter = new QFilter("payperiod", "=", limit);
            filters.add(limitFilter);
        }
        // type carries the collection item id as text, so it must parse as a Long or this throws.
        QFilter zspmFilter = new QFilter("zspm", "=", Long.valueOf(type));
        filters.add(zspmFilter);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        filters.add(taxofficeFilter);
        // Both rows with sbbid 0 and rows with sbbid equal to sbbId pass this condition.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0).or("sbbid", "=", sbbId);
        filters.add(sbbIdFilter);
        return filters;
    }

    /**
     * Queries the sub-item ledger entity with the filters from buildLjclfQFilterList, and also
     * returns each sub-item's project name.
     */
    public static DynamicObjectCollection queryLjclfAccount(String orgId, Long taxofficeId, Date skssqq, Date skssqz,
                                                            List<Long> zszmList, Long sbbId, String zspmId, String limit) {
        String selectPrope = "id,zszm,startdate,"
                + "enddate,payperiod,taxableitem,deductitem,"
                + "taxrate,quickdeduction,taxdeduction,"
                + "deductionamount,bqyjse,remark,jbrysfzjlx,"
                + "operatorno,operator,jbrphone,zszm.projectname";
        //拼接filter
        List<QFilter> filters = buildLjclfQFilterList(orgId, taxofficeId, skssqq, skssqz, zszmList, sbbId, limit);
        //执行查询
        return QueryServiceHelper.query("totf_jsxzsyxsf_account", selectPrope, filters.toArray(new QFilter[0]));
    }

    /**
     * Follows the same per-time versus periodic rule as buildGhjfQFilterList, but takes a list of
     * sub-items instead of a collection item id.
     */
    private static List<QFilter> buildLjclfQFilterList(String orgId, Long taxofficeId, Date skssqq, Date skssqz
            , List<Long> zszmList, Long sbbId, String limit) {
        List<QFilter> filters = new ArrayList<>();
        // 添加查询条件：纳税人id
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        //起止日期相等，按次查询，只需要台账起始日期不晚于所属期起
        if (skssqq.compareTo(skssqz) == 0) {
            QFilter startFilter = new QFilter("startdate", "<=", skssqq);
            filters.add(startFilter);
            QFilter payperiodFilter = new QFilter("payperiod", "=", "count");
            filters.add(payperiodFilter);
        } else {
            // 添加查询条件：台账起始日期不早于所属期起；台账结束日期不晚于所属期止所在月末；缴纳期限
            QFilter startFilter = new QFilter("startdate", ">=", skssqq);
            filters.add(startFilter);
            // Here the period end bound comes from DateUtils.getLastDateOfMonth.
            QFilter endFilter = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(skssqz));
            filters.add(endFilter);
            QFilter limitFilter = new QFilter("payperiod", "=", limit);
            filters.add(limitFilter);
        }
        // A null or empty zszmList limits the result to rows whose zszm is 0, not to all
        // sub-items.
        if (!CollectionUtils.isEmpty(zszmList)) {
            // 添加查询条件：征收子目
            QFilter zszmFilter = new QFilter("zszm", "in", zszmList);
            filters.add(zszmFilter);
        } else {
            QFilter zszmFilter = new QFilter("zszm", "=", 0L);
            filters.add(zszmFilter);
        }
        //添加查询条件 ：申报表id
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbId);
        filters.add(sbbIdFilter);
        //添加查询条件：主管税务机关
        filters.add(new QFilter("taxoffice", "=", taxofficeId));
        return filters;
    }

    /**
     * 根据征收子目id获取征收子目名称
     *
     * @param id 征收子目id
     * @return
     */
    public static String getZszmName(Long id) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tysbsf_bizdef_entry", "projectname", new QFilter[]{
                new QFilter("id", "=", id)
        });
        // A single space is returned when no entry exists, never null.
        return dynamicObject == null ? " " : dynamicObject.getString("projectname");
    }

    /**
     * 根据征收子目名称获取征收子目id
     *
     * @param projectname 征收子目名称
     * @return
     */
    public static String getZszmIdByName(String projectname) {
        if (StringUtil.isNotEmpty(projectname)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tysbsf_bizdef_entry", "id,number", new QFilter[]{new QFilter
                    ("projectname", "=", projectname)});
            // The string "0" is returned for an empty name or an unknown name, so callers can
            // always parse the result as a Long.
            return dynamicObject == null ? "0" : dynamicObject.getString("id");
        }
        return "0";
    }



    /**
     * 查询台账是否存在
     *
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    public static boolean existWaterAccount(String orgid, Long taxofficeId, Date startdate, Date enddate, String zspmId, Long sbbid) {
        // Unlike the range filters above, this check needs the ledger dates to equal startdate and
        // enddate exactly.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("startdate", "=", startdate);
        QFilter q3 = new QFilter("enddate", "=", enddate);
        QFilter q4 = new QFilter("taxoffice", "=", taxofficeId);
        QFilter q5 = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
        // The ledger entity is chosen by comparing zspmId with the constant ids; the four soil and
        // water ids all map to the same entity. Any other id returns false without querying.
        if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId)) {
            // 查询地方水利建设基金
            return QueryServiceHelper.exists(OtherIncomeService.TOTF_WATER_FUND, new QFilter[]{q1, q2, q3, q4, q5});
        } else if (String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(zspmId)) {
            // 查询堤围防护费
            return QueryServiceHelper.exists("totf_embankment_account", new QFilter[]{q1, q2, q3, q4, q5});
        } else if (String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId)
                || String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId)
                || String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId)
                || String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId)) {
            //查询水土保持补偿费
            return QueryServiceHelper.exists("totf_stbcbcf_account", new QFilter[]{q1, q2, q3, q4, q5});
        } else {
            return false;
        }
    }

    /**
     * 查询水土保持补偿费台账
     *
     * @param orgid
     * @param taxofficeId
     * @param startdate
     * @param enddate
     * @param zspmId    征收品目Id
     * @param sbbid     申报表Id
     * @param zszmId    征收子目Id
     * @return
     */
    public static DynamicObject[] queryWaterSoilAccount(String orgid, Long taxofficeId, Date startdate, Date enddate, String zspmId, Long sbbid,
                                                        Long zszmId) {
        // 查询条件参数
        List<QFilter> filters = new ArrayList<>();
        // orgid must be numeric text, because Long.valueOf throws otherwise.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        filters.add(q1);
        // For per-time periods this entity's period type field is taxperiod, and it must equal
        // "count".
        if (startdate.compareTo(enddate) == 0) {
            QFilter startFilter = new QFilter("startdate", "<=", startdate);
            filters.add(startFilter);
            QFilter payperiodFilter = new QFilter("taxperiod", "=", "count");
            filters.add(payperiodFilter);
        } else {
            // A periodic declaration needs the ledger dates to equal the given range exactly.
            QFilter q2 = new QFilter("startdate", "=", startdate);
            QFilter q3 = new QFilter("enddate", "=", enddate);
            filters.add(q2);
            filters.add(q3);
        }
        QFilter q4 = new QFilter("taxoffice", "=", taxofficeId);
        QFilter q5 = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
        QFilter q6 = new QFilter("zspm", "=", Long.parseLong(zspmId));
        filters.add(q4);
        filters.add(q5);
        filters.add(q6);
        // A null zszmId adds no sub-item condition, so rows of every sub-item are returned.
        if (zszmId != null) {
            QFilter q7 = new QFilter("zszm", "=", zszmId);
            filters.add(q7);
        }
        // BusinessDataServiceHelper.load returns entity objects as an array, not flat query rows.
        return BusinessDataServiceHelper.load("totf_stbcbcf_account", "startdate,enddate,id,deductionamount,yjfjs, taxdeduction " +
                ",billno ,yjfjsjme ,quickdeduction ,bqyjse,zspm.id,zspm,zszm,rate", filters.toArray(new QFilter[0]));
    }

    /**
     * Joins a fixed list of collection item constants with the ids found by
     * getIdForMatchQtsfFsstysbb; duplicates are not removed.
     */
    public static List<Long> getZspmList() {
        ArrayList<Long> zspmIds = Lists.newArrayList(
                ZspmConstant.ID_DFDZXSKKQJJ_ZPSM,
                ZspmConstant.ID_PWQCRQTSR_ZPSM,
                ZspmConstant.ID_FKDXSYDJSF_ZPSM,
                ZspmConstant.ID_GYTDSYQCRSR_ZPSM,
                ZspmConstant.ID_TKQCKQSYFSR_ZPSM,
                //海域使用金
                ZspmConstant.ID_HYSYJSR_ZPSM,
                //无居民海岛使用金
                ZspmConstant.ID_WJMHDSYJ_ZPSM,
                ZspmConstant.ID_TDXZF_ZPSM,
                ZspmConstant.ID_SLZBHFF_ZPSM,
                ZspmConstant.ID_PWQSYF_ZPSM,
                ZspmConstant.ID_TDCRJKSR_ZPSM,
                ZspmConstant.ID_KYQCRSY_ZPSM,
                ZspmConstant.ID_CYZBHFFSR_ZPSM,
                ZspmConstant.ID_QTYD_ZPSM,
                ZspmConstant.ID_SJZDSLGCJSZJ_ZPSM,
                ZspmConstant.ID_ZDXSKYMHQFCJJ_ZPSM
        );
        List<Long> ids = OtherIncomeServiceHelper.getIdForMatchQtsfFsstysbb("id");
        zspmIds.addAll(ids);
        return zspmIds;
    }

    /**
     * @param orgId     纳税人 id
     * @param taxofficeId 税务机关 id
     * @param sbbId     申报表id
     */
    public static DynamicObjectCollection queryGeneralAccount(String orgId, String taxofficeId, Long sbbId) {
        String selectPrope = "id,org,taxoffice,taxtype,zspm,zszm,startdate,enddate,payperiod,taxableitem,deductitem,taxbasis,rate,taxrate,"
                + "quickdeduction,amount,taxdeduction,deductionamount,bqyjse,bqybtse,sbbid";
        //条件1：纳税人id
        QFilter q1 = new QFilter("org", "=", orgId != null ? Long.parseLong(orgId) : 0L);
        //条件2：主管税务机关
        QFilter q2 = new QFilter("taxoffice", "=", taxofficeId != null ? Long.parseLong(taxofficeId) : 0L);
        //条件3：申报表id
        QFilter q3 = new QFilter("sbbid", "=", sbbId).or(new QFilter("sbbid", "=", 0L));
        return QueryServiceHelper.query("totf_general_account", selectPrope, new QFilter[]{q1, q2, q3});
    }

    /**
     * 获取描述以“适用于”开头且包含qtsf_fsstysbb的征收品目的指定字段值
     *
     * @param fieldId
     * @return
     */
    public static List<Long> getIdForMatchQtsfFsstysbb(String fieldId) {
        // The prefix text is loaded as a localized resource string, so the in-memory prefix test
        // below uses the text of the current language.
        String match = ResManager.loadKDString("适用于", "OtherIncomeServiceHelper_0", "taxc-totf");
        // The database filter keeps only descriptions containing qtsf_fsstysbb, and the stream
        // then requires the description to start with the prefix. fieldId must be one of the
        // selected columns, for example "id" as used by getZspmList.
        QFilter qFilter = new QFilter("description", "like", "%qtsf_fsstysbb%");
        return QueryServiceHelper.query("tpo_zspm", "id,taxtype.id,description", new QFilter[]{qFilter}).stream()
                .filter(s -> s.getString("description").startsWith(match))
                .map(s -> s.getLong(fieldId))
                .collect(Collectors.toList());
    }
}
