/*
 * Builds the list of other-fee declarations each organisation should file for a declaration date,
 * merging computed entries with declaration records already saved. queryDeclareTaxableList reads
 * each org's registered levy items and keeps those that are effective and due in a period from
 * getSkssqzMap. For every org and tax office that needs to declare, it creates a TaxableListDto
 * with default statuses. It then reads saved declarations for the same periods, querying
 * ID_CZLJCLF_ZPSM orgs separately by year mode, and combineCollection joins both sides on the
 * KEY_FORMAT key. The two static maps are filled once in the static block and only read
 * afterwards.
 */
package kd.taxc.totf.business.taxablelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.declare.DeclareServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaxableListQueryServiceHelper {

    /**
     * Merge key: org id, tax category id, tax authority id, then the formatted period start and
     * end. A computed DTO and a saved declaration row become one entry only when all five parts
     * are equal. For example, org 100, category 5, authority 7 and the same two dates give one
     * shared entry, while authority 8 gives a separate one.
     */
    public static final String KEY_FORMAT = "%d_%d_%d_%s_%s";
    /**
     * Maps each localised fee name to its base tax category; two names share QTSR and two share
     * SLHSZXSR. getTaxcatetory searches it by name text, because saved declaration rows carry the
     * fee as a name rather than an id.
     */
    private static Map<MultiLangEnumBridge, Long> taxcatetoryMap = new HashMap<>();

    /**
     * Maps a levy item id to the account entity that queryAccount reads tax offices from. The main
     * loop skips any item with no entry here, and ID_GHJH_ZPSM and ID_GHCBJ_ZPSM read the same
     * entity.
     */
    private static Map<Long, String> accountMap = new HashMap<>();

    static {
        taxcatetoryMap.put(new MultiLangEnumBridge("工会经费", "TaxableListQueryServiceHelper_0", "taxc-totf"), BaseTaxCategory.QTSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("工会筹备金", "TaxableListQueryServiceHelper_3", "taxc-totf"), BaseTaxCategory.QTSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("地方水利建设基金", "TaxableListQueryServiceHelper_1", "taxc-totf"), BaseTaxCategory.SLHSZXSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("堤围防护费", "TaxableListQueryServiceHelper_4", "taxc-totf"), BaseTaxCategory.SLHSZXSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("城镇垃圾处理费", "TaxableListQueryServiceHelper_2", "taxc-totf"), BaseTaxCategory.JSXZSYXSFSR);
        accountMap.put(ZspmConstant.ID_DFSLJSJJ_ZPSM, "totf_water_fund");
        accountMap.put(ZspmConstant.ID_WHSYJSF_ZPSM, "totf_whsyjsf_account");
        accountMap.put(ZspmConstant.ID_GHJH_ZPSM, "totf_otherincome_account");
        accountMap.put(ZspmConstant.ID_GHCBJ_ZPSM, "totf_otherincome_account");
        accountMap.put(ZspmConstant.ID_DWFHF_ZPSM, "totf_embankment_account");
        accountMap.put(ZspmConstant.ID_CZLJCLF_ZPSM, "totf_jsxzsyxsf_account");
    }

    /**
     * Returns one map per taxable entry for the given orgs and categories; a null declareDate
     * yields an empty list. Step order matters: yearMap is shared with skssqzMap and is switched
     * from the previous year to the current year only after the general and non-claim-mode queries
     * have run.
     */
    public static List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, List<String> declareCategories, Date declareDate) {

        if (declareDate == null) {
            return new ArrayList<>();
        }

        DateUtils.addMonth(declareDate, -1);
        Set<Long> zspmIds = getZspmIds(declareCategories);
        // skssqMap holds the helper's periods plus the count period and is used unchanged for
        // filtering. skssqzMap is a shallow copy whose year entry is replaced just below, so the
        // two maps can differ only in that key.
        Map<String, Map<String, Date>> skssqMap = getSkssqzMap(declareDate);
        Map<String, Map<String, Date>> skssqzMap = new HashMap<>(skssqMap);
        Map<String, Date> yearMap = new HashMap<>();
        // Previous calendar year: a declaration date in year Y gives the first to the last day of
        // Y-1.
        yearMap.put("skssqq", DateUtils.getFirstDateOfYear(DateUtils.addYear(declareDate,-1)));
        yearMap.put("skssqz", DateUtils.getLastDateOfYear(DateUtils.addYear(declareDate,-1)));
        skssqzMap.put("year",yearMap);
        // Declaration mode per period key and org, read under the sljsjj code; orgNeedDeclare
        // compares it with "3".
        Map<String, Map<Long, String>> declarationMap = getDeclarationMap(skssqzMap, orgList);
        // Main tax office per org; it is added to the office set of every non-count entry.
        Map<Long, Long> taxauthorityMap = getTaxauthority(orgList);
        List<Map<String, Object>> taxableListDtos = new ArrayList<>();
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(orgList);
        // Orgs with an ID_CZLJCLF_ZPSM item are split by groupLjclfOrg: one list is queried with
        // the current year's annual period, the other with the skssqzMap periods as they stand.
        List<Long> yearfalseorNotYearList = new ArrayList<>(1); 
        List<Long> yeartrueList = new ArrayList<>(1); 
        // Saved declarations of this levy name whose period ends on or before the declaration
        // date, newest period end first, so dealSljsjjDto can take the first match as the latest
        // template.
        DynamicObjectCollection sljsjjSbbs = querySljsjjSbb(orgList,ResManager.loadKDString("地方水利建设基金", "TaxableListQueryServiceHelper_1",
                "taxc-totf"),declareDate);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            List<DynamicObject> qtsfentity = new ArrayList<>();
            // Collects the fee entries of every returned tax main record. Each entry's parent is
            // its tax main record, which is read below for the org id.
            result.getData().forEach(d -> qtsfentity.addAll(d.getDynamicObjectCollection("qtsfentity")));
            // An entry is kept if it is effective at the declaration date, its levy item belongs
            // to a requested category, and filterZspmByDeclareDate accepts its period.
            List<DynamicObject> fitEntries = qtsfentity.stream()
                    .filter(s -> DeclareServiceHelper.filterZspmByEffectiveDate(s, declareDate))
                    .filter(s -> zspmIds.contains(s.getLong("collectrate.id")))
                    .filter(s -> filterZspmByDeclareDate(s, skssqMap))
                    .collect(Collectors.toList());
            // License result per org for the totf app. orgNeedDeclare reads it with
            // Boolean.TRUE/FALSE.equals, so an org missing from the map counts as neither true nor
            // false.
            Map<Long, Boolean> licenseMap = TaxcLicenseCheckDataServiceHelper.checkBatch(orgList, "totf").getData();
            for (DynamicObject entity : fitEntries) {
                String taxlimit = entity.getString("taxperiod");
                // Not null after the filter, because a kept period key is either in skssqMap,
                // which has the same keys as skssqzMap, or is year, which skssqzMap always has.
                // The same holds for declarationMap, which is built from skssqzMap's keys.
                Map<String, Date> dateMap = skssqzMap.get(taxlimit);

                DynamicObject taxmain = (DynamicObject) entity.getParent();
                Long orgid = taxmain.getLong("taxorg.id");
                Long zspmId = entity.getLong("collectrate.id");
                Long taxauthorityid = taxauthorityMap.get(orgid);
                Map<Long, String> orgDeclarationMap = declarationMap.get(taxlimit);
                // ID_CZLJCLF_ZPSM orgs are grouped whether or not they need to declare, so their
                // saved declarations are still read.
                if (ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId)){
                    groupLjclfOrg(yearfalseorNotYearList, yeartrueList, orgid, taxlimit);
                }

                // Items without an account entity get no computed entry, but their saved
                // declarations can still appear through the merge.
                if (orgNeedDeclare(orgid, zspmId, orgDeclarationMap, licenseMap) && accountMap.containsKey(zspmId)) {
                    Set<Object> taxOffices = queryAccountTaxoffice(orgid, dateMap, taxauthorityid, declareDate, zspmId, taxlimit);
                    // One DTO per distinct tax office. The office becomes the entry's tax
                    // authority and so part of its merge key.
                    for (Object taxoffice : taxOffices) {
                        TaxableListDto taxableListDto = generateDto(orgid, dateMap, declareDate, zspmId, taxlimit, taxoffice, sljsjjSbbs);
                        taxableListDto.setTaxauthority((Long) taxoffice);
                        taxableListDtos.add(taxableListDto.transformToMap());
                    }
                }
            }
        }
        // Saved declarations of every fee except the garbage processing fee, over each period in
        // skssqzMap, with year still set to the previous year.
        Map<String, List<DynamicObject>> declareEntryMap = queryDeclareEntry(orgList, declareCategories, skssqzMap,true);
        Map<String, List<DynamicObject>> yearfalseorNotYearMap= new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(yearfalseorNotYearList)) {
            // Garbage processing fee declarations for orgs not in claim-period mode, still matched
            // against the previous year.
            yearfalseorNotYearMap = queryDeclareEntry(yearfalseorNotYearList, declareCategories, skssqzMap,false);
        }
        Map<String, List<DynamicObject>> yeartrueListMap= new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(yeartrueList)) {
            // This changes the yearMap already stored in skssqzMap, so this query and any later
            // use of skssqzMap see the current year. It must stay after the two queries above.
            yearMap.put("skssqq", DateUtils.getFirstDateOfYear(declareDate));
            yearMap.put("skssqz", DateUtils.getLastDateOfYear(declareDate));
            skssqzMap.put("year",yearMap);
            yeartrueListMap = queryDeclareEntry(yeartrueList, declareCategories, skssqzMap,false);
        }
        // Appends each group's rows to the general rows of the same category key, or stores them
        // if that key has none. Duplicate rows are collapsed later by merge key in the populate
        // methods.
        for (Map.Entry<String, List<DynamicObject>> entry : yearfalseorNotYearMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                if (CollectionUtils.isNotEmpty(declareEntryMap.get(entry.getKey()))){
                    declareEntryMap.get(entry.getKey()).addAll(entry.getValue());
                    declareEntryMap.put(entry.getKey(),declareEntryMap.get(entry.getKey()));
                }else {
                    declareEntryMap.put(entry.getKey(),entry.getValue());
                }
            }
        }

        // Same merge for the current-year garbage processing fee rows.
        for (Map.Entry<String, List<DynamicObject>> entry : yeartrueListMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                if (CollectionUtils.isNotEmpty(declareEntryMap.get(entry.getKey()))){
                    declareEntryMap.get(entry.getKey()).addAll(entry.getValue());
                    declareEntryMap.put(entry.getKey(),declareEntryMap.get(entry.getKey()));
                }else {
                    declareEntryMap.put(entry.getKey(),entry.getValue());
                }
            }
        }

        List<Map<String, Object>> maps = combineCollection(taxableListDtos, declareEntryMap);
        // The two default fields are set on every result, including entries created only from
        // saved rows.
        maps.forEach(map -> {
            map.put("taxationsys", RuleFetchConstant.DEFALUT_TAXSYSTEM);
            map.put("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        });

        return maps;
    }

    /**
     * Reads saved universal declarations of one levy, matched by its localised name, for the given
     * orgs. Only rows whose period ends on or before declareDate are returned, sorted by period
     * end descending.
     */
    private static DynamicObjectCollection querySljsjjSbb(List<Long> orgList, String zspm, Date declareDate) {
        QFilter q1 = new QFilter("org", "in", orgList);
        QFilter q2 = new QFilter("entryentity.zspm", "=", zspm);
        QFilter q3 = new QFilter("entryentity.enddate", "<=", declareDate);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("totf_tysb_declare_main", "id,org,billno,type,declaredate,taxauthority,entryentity.startdate as skssqq,entryentity.enddate as skssqz,entryentity.zspm as taxtype",
                new QFilter[]{q1, q2, q3}, "skssqz desc");

        return dynamicObjects;
    }


    /**
     * A year-period item goes to yeartrueList when claim_period_filing is set for the org;
     * otherwise it goes, like any non-year period, to yearfalseorNotYearList. An org with several
     * such items is added once per item.
     */
    private static void groupLjclfOrg(List<Long> yearfalseorNotYearList, List<Long> yeartrueList, Long orgId, String taxlimit) {
        if ("year".equals(taxlimit)) {
            Boolean claimPeriodFiling = (Boolean)SystemParamUtil.getAppParameter("totf", "claim_period_filing", orgId);
             if (claimPeriodFiling) {
                yeartrueList.add(orgId);
            }else {
                yearfalseorNotYearList.add(orgId);
                }
        }else {
            yearfalseorNotYearList.add(orgId);
        }
        
    }

    /**
     * Returns saved declaration rows keyed by category group. A row must match one of the
     * skssqzMap periods exactly on both start and end; skssqzMap here always holds count and year,
     * so the OR filter is never null. notljclfFlag true excludes garbage processing fee rows and
     * false keeps only them. The WHSYJSF group ignores the flag.
     */
    private static Map<String, List<DynamicObject>> queryDeclareEntry(List<Long> orgList, List<String> declareCategories, Map<String, Map<String, Date>> skssqzMap,Boolean notljclfFlag) {
        QFilter q1 = new QFilter("org", "in", orgList);
        // WHSYJSF stays in its own group, while every other category collapses into qtsf_tysbb.
        // Non-WHSYJSF categories therefore cause a single query, not one per category.
        Map<String, List<String>> declareCategoryMap = declareCategories.stream().collect(Collectors.groupingBy(declareCategoryGroupFunction()));
        Map<String, List<DynamicObject>> declareEntryMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : declareCategoryMap.entrySet()) {
            if (TaxableListEnum.WHSYJSF.getSbbCategory().equals(entry.getKey())) {
                QFilter qFilter = null;
                for (Map<String, Date> skssqqz : skssqzMap.values()) {
                    if (qFilter == null) {
                        qFilter = new QFilter("skssqq", "=", skssqqz.get("skssqq")).and("skssqz", "=", skssqqz.get("skssqz"));
                    } else {
                        qFilter = qFilter.or(new QFilter("skssqq", "=", skssqqz.get("skssqq")).and("skssqz", "=", skssqqz.get("skssqz")));
                    }
                }
                // WHSYJSF declarations come from a different entity, whose period fields are on
                // the header rather than on entry rows.
                QFilter q3 = new QFilter("type", "=", "whsyjsf");
                DynamicObjectCollection declareRows = QueryServiceHelper.query("tcvat_nsrxx", "id,org,billno,type,declaredate,taxauthority,skssqq,skssqz,declarestatus,paystatus",
                        new QFilter[]{q1, qFilter, q3});
                declareEntryMap.put(entry.getKey(), declareRows);
            } else {
                QFilter qFilter = null;
                for (Map<String, Date> skssqqz : skssqzMap.values()) {
                    if (qFilter == null) {
                        qFilter = new QFilter("entryentity.startdate", "=", skssqqz.get("skssqq")).and("entryentity.enddate", "=", skssqqz.get("skssqz"));
                    } else {
                        qFilter = qFilter.or(new QFilter("entryentity.startdate", "=", skssqqz.get("skssqq")).and("entryentity.enddate", "=", skssqqz.get("skssqz")));
                    }
                }
                QFilter q3 = new QFilter("type", "in", Arrays.asList("qtsf_tysbb", "qtsf_fsstysbb"));
                // Garbage processing fee rows are matched under both of their name forms.
                if (notljclfFlag) {
                    QFilter q4 = new QFilter("entryentity.zspm", "not in", Arrays.asList(ResManager.loadKDString("城镇垃圾处理费", "TaxableListQueryServiceHelper_6",
                            "taxc-tctsa-common"), ResManager.loadKDString("垃圾处理费", "TaxableListQueryServiceHelper_7",
                            "taxc-tctsa-common")));
                    q3.and(q4);
                } else {
                    QFilter q4 = new QFilter("entryentity.zspm", "in", Arrays.asList(ResManager.loadKDString("城镇垃圾处理费", "TaxableListQueryServiceHelper_6",
                            "taxc-tctsa-common"), ResManager.loadKDString("垃圾处理费", "TaxableListQueryServiceHelper_7",
                            "taxc-tctsa-common")));
                    q3.and(q4);
                }
                DynamicObjectCollection declareRows = QueryServiceHelper.query("totf_tysb_declare_main", "id,org,billno,type,declaredate,taxauthority,declarestatus,paystatus,entryentity.startdate as skssqq,entryentity.enddate as skssqz,entryentity.zspm as taxtype",
                        new QFilter[]{q1, qFilter, q3});
                declareEntryMap.put(entry.getKey(), declareRows);
            }
        }
        return declareEntryMap;
    }

    /**
     * Indexes computed DTOs by merge key, keeping the later one on a collision, then lets each
     * group's saved rows update or add entries. The result has no defined order, since
     * Collectors.toMap builds a HashMap.
     */
    private static List<Map<String, Object>> combineCollection(List<Map<String, Object>> taxableListDtos, Map<String, List<DynamicObject>> declareEntryMap) {
        Map<String, Map<String, Object>> map = taxableListDtos.stream().collect(Collectors.toMap(
                dto -> String.format(KEY_FORMAT, dto.get("org"), dto.get("taxcatetory"),
                        dto.get("taxauthority"), DateUtils.format((Date) dto.get("skssqq")), DateUtils.format((Date) dto.get("skssqz"))),
                Function.identity(),
                (oldvaule, newvalue) -> {
                    return newvalue;
                }));
        for (Map.Entry<String, List<DynamicObject>> entry : declareEntryMap.entrySet()) {
            String type = entry.getKey();
            List<DynamicObject> dynamicObjects = entry.getValue();
            // WHSYJSF rows always take BaseTaxCategory.WHSYJSF, while other rows derive their
            // category from the fee name.
            if (TaxableListEnum.WHSYJSF.getSbbCategory().equals(type)) {
                populateWhsyjsfDto(map, dynamicObjects);

            } else {
                populateTyDto(map, dynamicObjects);
            }
        }
    return new ArrayList<>(map.values()) ;
}

    /**
     * Saved rows are keyed like the DTOs first, keeping the later row on a collision, so rows
     * duplicated by the earlier list merges count once. A matching entry keeps any fields not
     * overwritten here, while its number, statuses, period and authority come from the row. An
     * unmatched row becomes a new entry holding only these fields.
     */
    private static void populateTyDto(Map<String, Map<String, Object>> map, List<DynamicObject> dynamicObjects) {
        Map<String, DynamicObject> dynamicObjectMap = dynamicObjects.stream().collect(Collectors.toMap(
                object -> String.format(KEY_FORMAT, object.getLong("org"), getTaxcatetory(object.getString("taxtype")),
                        object.getLong("taxauthority"), DateUtils.format(object.getDate("skssqq")), DateUtils.format(object.getDate("skssqz"))),
                Function.identity(),
                (oldvaule, newvalue) -> {
                    return newvalue;
                }));
        for (Map.Entry<String, DynamicObject> objectEntry : dynamicObjectMap.entrySet()) {
            String key = objectEntry.getKey();
            DynamicObject nsrxx = objectEntry.getValue();
            Map<String, Object> taxableListDto = map.get(key);
            if (taxableListDto == null) {
                taxableListDto = new HashMap<>();
            }
            taxableListDto.put("org", nsrxx.getLong("org"));
            taxableListDto.put("sbbno", nsrxx.getString("billno"));

            Long taxcatetory = getTaxcatetory(nsrxx.getString("taxtype"));
            taxableListDto.put("taxcatetory", taxcatetory);
            taxableListDto.put("skssqq", nsrxx.getDate("skssqq"));
            taxableListDto.put("skssqz", nsrxx.getDate("skssqz"));
            // month becomes the row's declaration date, replacing the computed declaration date.
            taxableListDto.put("month", nsrxx.getDate("declaredate"));
            taxableListDto.put("declarestatus", nsrxx.getString("declarestatus"));
            taxableListDto.put("paystatus", nsrxx.getString("paystatus"));
            taxableListDto.put("taxauthority",nsrxx.getLong("taxauthority"));
            // sbbcategory is set only when the category maps to an enum value; otherwise a matched
            // entry keeps its old value and a new entry has none.
            TaxableListEnum taxableListEnum = TaxableListEnum.valueOfTaxid(taxcatetory);
            if (taxableListEnum != null) {
                taxableListDto.put("sbbcategory", taxableListEnum.getSbbCategory());
            }
            taxableListDto.put("templatetype", nsrxx.getString("type"));
            map.put(key, taxableListDto);
        }
    }

    /**
     * Same flow as populateTyDto, but WHSYJSF rows carry no fee name, so their category is fixed
     * and sbbcategory is always set.
     */
    private static void populateWhsyjsfDto(Map<String, Map<String, Object>> map, List<DynamicObject> dynamicObjects) {
        Map<String, DynamicObject> dynamicObjectMap = dynamicObjects.stream().collect(Collectors.toMap(
                whsyjsf -> String.format(KEY_FORMAT, whsyjsf.getLong("org"), BaseTaxCategory.WHSYJSF,
                        whsyjsf.getLong("taxauthority"), DateUtils.format(whsyjsf.getDate("skssqq")), DateUtils.format(whsyjsf.getDate("skssqz"))),
                Function.identity(),
                (oldvaule, newvalue) -> {
                    return newvalue;
                }));
        for (Map.Entry<String, DynamicObject> objectEntry : dynamicObjectMap.entrySet()) {
            String key = objectEntry.getKey();
            DynamicObject nsrxx = objectEntry.getValue();
            Map<String, Object> taxableListDto = map.get(key);
            if (taxableListDto == null) {
                taxableListDto = new HashMap<>();
            }
            taxableListDto.put("org", nsrxx.getLong("org"));
            taxableListDto.put("sbbno", nsrxx.getString("billno"));
            taxableListDto.put("taxcatetory", BaseTaxCategory.WHSYJSF);
            taxableListDto.put("skssqq", nsrxx.getDate("skssqq"));
            taxableListDto.put("skssqz", nsrxx.getDate("skssqz"));
            taxableListDto.put("month", nsrxx.getDate("declaredate"));
            taxableListDto.put("declarestatus", nsrxx.getString("declarestatus"));
            taxableListDto.put("paystatus", nsrxx.getString("paystatus"));
            taxableListDto.put("sbbcategory", TaxableListEnum.WHSYJSF.getSbbCategory());
            taxableListDto.put("templatetype", nsrxx.getString("type"));
            taxableListDto.put("taxauthority", nsrxx.getLong("taxauthority"));
            map.put(key, taxableListDto);
        }
    }

    /**
     * Linear search that compares each localised name with the stored fee name; a null or unknown
     * name returns 0.
     */
    private static Long getTaxcatetory(String taxtype) {
        for (Map.Entry<MultiLangEnumBridge, Long> entry : taxcatetoryMap.entrySet()) {
            if (entry.getKey().loadKDString().equals(taxtype)) {
                return entry.getValue();
            }
        }
        return 0L;
    }

    /**
     * The group key is also the declareEntryMap key that combineCollection checks against the
     * WHSYJSF category.
     */
    private static Function<String, String> declareCategoryGroupFunction() {
        return declareCategory -> {
            if (TaxableListEnum.WHSYJSF.getSbbCategory().equals(declareCategory)) {
                return TaxableListEnum.WHSYJSF.getSbbCategory();
            }
            return "qtsf_tysbb";
        };
    }

    /**
     * Reads the sljsjj declaration mode per org for each period in skssqzMap, stored under the
     * same period keys.
     */
    private static Map<String, Map<Long, String>> getDeclarationMap(Map<String, Map<String, Date>> skssqzMap, List<Long> orgList) {
        Map<String, Map<Long, String>> declarationMap = new HashMap<>(skssqzMap.size());
        for (Map.Entry<String, Map<String, Date>> entry : skssqzMap.entrySet()) {
            Map<String, Date> dateMap = entry.getValue();
            Map<Long, String> map = OrgUtils.getOrgGroupDeclaration(orgList, "sljsjj", dateMap.get("skssqq"), dateMap.get("skssqz"));
            declarationMap.put(entry.getKey(), map);
        }
        return declarationMap;
    }

    /**
     * For an item with a parameter key, a false parameter rules out a licensed org, and for
     * ID_DFSLJSJJ_ZPSM also an org whose mode is "3"; any other case declares. Without a parameter
     * key, the org declares only when its license flag is Boolean.FALSE. Example: parameter false,
     * no license entry and mode "3" gives false for ID_DFSLJSJJ_ZPSM through the second check, but
     * gives true for any other item.
     */
    private static boolean orgNeedDeclare(Long orgid, Long zspmId, Map<Long, String> orgDeclarationMap, Map<Long, Boolean> licenseMap) {
        ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
        if (zspmEnum != null && EmptyCheckUtils.isNotEmpty(zspmEnum.getParamKey())) {
            Object zerodecalre = SystemParamUtil.getAppParameter("totf", zspmEnum.getParamKey(), orgid);
            if (Boolean.FALSE.equals(zerodecalre) && Boolean.TRUE.equals(licenseMap.get(orgid))) {
                return false;
            }
            if (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId) && "3".equals(orgDeclarationMap.get(orgid)) && Boolean.FALSE.equals(zerodecalre)) {
                return false;
            }
            return true;
        }
        return Boolean.FALSE.equals(licenseMap.get(orgid));
    }

    /**
     * Adds a count period whose start and end are both declareDate. queryAccount recognises it by
     * the equal dates, and queryAccountTaxoffice leaves out the main tax office for it.
     */
    private static Map<String, Map<String, Date>> getSkssqzMap(Date declareDate) {
        Map<String, Map<String, Date>> map = DateUtils.getTaxLimitSkssqzMap(declareDate);
        Map<String, Date> countMap = new HashMap<>();
        countMap.put("skssqq", declareDate);
        countMap.put("skssqz", declareDate);
        map.put("count", countMap);
        return map;
    }

    /**
     * Unions the levy item ids of every requested template type; duplicate ids collapse in the
     * set.
     */
    private static Set<Long> getZspmIds(List<String> templateTypes) {
        Set<Long> zspmIdList = new HashSet<>();
        for (String declareCategory : templateTypes) {
            List<Long> zspmIds = ZspmEnum.getZspmIdsByTemplateType(declareCategory);
            zspmIdList.addAll(zspmIds);
        }
        return zspmIdList;
    }

    /**
     * Creates a computed entry with the default declare, pay and draft statuses. Items other than
     * the year-period ID_CZLJCLF_ZPSM use the period from dateMap. An unknown levy item leaves
     * category and template unset.
     */
    private static TaxableListDto generateDto(Long orgid, Map<String, Date> dateMap, Date declareDate, Long zspmId, String taxlimit,Object taxoffice, DynamicObjectCollection sbbs) {
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setOrg(orgid);

        // Repeats the claim_period_filing check of groupLjclfOrg, so the entry's period matches
        // the period its saved rows were queried with: the current year when set, the previous
        // year otherwise.
        if ( "year".equals(taxlimit) && ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId) ) {
            Boolean claimPeriodFiling = (Boolean)SystemParamUtil.getAppParameter("totf", "claim_period_filing", orgid);
            if (claimPeriodFiling) {
                taxableListDto.setSkssqq(DateUtils.getFirstDateOfYear(declareDate));
                taxableListDto.setSkssqz(DateUtils.getLastDateOfYear(declareDate));
            }else {
                taxableListDto.setSkssqq(DateUtils.getFirstDateOfYear(DateUtils.addYear(declareDate,-1)));
                taxableListDto.setSkssqz(DateUtils.getLastDateOfYear(DateUtils.addYear(declareDate,-1)));

            }
        }else {
            taxableListDto.setSkssqq(dateMap.get("skssqq"));
            taxableListDto.setSkssqz(dateMap.get("skssqz"));
        }

        taxableListDto.setMonth(declareDate);
        taxableListDto.setDeclarestatus(TaxableListDto.DECLARESTATUS_WBZ);
        taxableListDto.setPaystatus(TaxableListDto.PAYSTATUS_WJK);
        taxableListDto.setDraftstatus(TaxableListDto.DRAFTSTATUS_WXBZ);
        taxableListDto.setTaxationsys(RuleFetchConstant.DEFALUT_TAXSYSTEM);
        taxableListDto.setTaxareagroup(RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
        if (zspmEnum != null) {
            taxableListDto.setTaxcatetory(zspmEnum.getTaxcatetory());
            taxableListDto.setTemplatetype(zspmEnum.getTemplateType());
            taxableListDto.setSbbcategory(zspmEnum.getTemplateType());
            // ID_DFSLJSJJ_ZPSM may take the template of its latest saved declaration instead of
            // the enum default.
            if(ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId)){
                dealSljsjjDto(taxableListDto, orgid, taxoffice, sbbs);
            }

        }
        return taxableListDto;
    }

    /**
     * Takes the first saved row with the same org and tax office; sbbs is sorted by period end
     * descending, so this is the newest. With no rows or no match, the enum template stays.
     */
    private static void dealSljsjjDto(TaxableListDto taxableListDto, Long orgid, Object taxoffice,DynamicObjectCollection sbbs) {
        if(EmptyCheckUtils.isNotEmpty(sbbs)){
            Optional<DynamicObject> result = sbbs.stream()
                    .filter(sbb -> orgid == sbb.getLong("org"))
                    .filter(sbb -> (Long)taxoffice == sbb.getLong("taxauthority"))
                    .findFirst();
            if(result.isPresent()){
                String templatetype = result.get().getString("type");
                taxableListDto.setTemplatetype(templatetype);
                taxableListDto.setSbbcategory(templatetype);
            }
        }

    }

    /**
     * Maps each org id to its main tax office id, keeping the first value when an org appears more
     * than once. A failed or empty query gives an empty map, so later lookups return null.
     */
    private static Map<Long, Long> getTaxauthority(List<Long> orgList) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgList);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().stream().collect(Collectors.toMap(d -> d.getLong("taxorg.id"), d -> d.getLong("taxoffice.id"), (k, v) -> k));
        }
        return new HashMap<>();
    }

    /**
     * Collects the distinct tax offices found in the org's account records for the period.
     * ID_DFSLJSJJ_ZPSM also adds offices from project accounts linked by declaration serial number
     * to prepay declarations with billstatus C. Those declarations must cover either the whole
     * period or a single month inside it. The org's main tax office is added except for the count
     * period.
     */
    private static Set<Object> queryAccountTaxoffice(Long orgId, Map<String, Date> dateMap, Long taxauthorityid, Date declareDate,
                                                     Long zspmId, String taxlimit) {
        DynamicObjectCollection dynamicObjectCollection = queryAccount(zspmId, orgId, dateMap.get("skssqq"), dateMap.get("skssqz"), taxlimit);
        Set<Object> taxOffices = dynamicObjectCollection.stream().map(s -> s.get("taxoffice")).collect(Collectors.toSet());



        if (zspmId.equals(ZspmConstant.ID_DFSLJSJJ_ZPSM)) {

            // Lists the months from period start to period end; each becomes a one-month period
            // below.
            List<String> monthBetween = DateUtils.getMonthBetween(dateMap.get("skssqq"), dateMap.get("skssqz"), "yyyy-MM-dd");
            List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());

            QFilter filter = new QFilter("org", "=", orgId)
                    .and(new QFilter("billstatus", "=", "C"));
            QFilter timefilter = new QFilter("skssqq", "=", dateMap.get("skssqq")).and(new QFilter("skssqz", "=", dateMap.get("skssqz")));
            // ORs one month-start to month-end pair per month onto the whole-period pair.
            monthList.forEach(s -> timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s)))));
            DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill",
                    "sbbid,declareserialno", new QFilter[]{filter, timefilter});

            if (prepayDeclareQuery != null && prepayDeclareQuery.size() > 0) {
                List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
                QFilter accountFilter = new QFilter("orgid", "=", orgId)
                        .and(new QFilter("declareserialno", "in", declareserialnoList))
                        .and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("水利建设基金", "TaxableListQueryServiceHelper_5",
                                "taxc-totf")));
                DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account",
                        "orgid,taxoffice,prepaytype,declareserialno", new QFilter[]{accountFilter});
                if (prepayAccount != null && prepayAccount.size() > 0) {
                    Set<Object> waterfundtaxoffice = prepayAccount.stream().map(s -> s.get("taxoffice")).collect(Collectors.toSet());
                    taxOffices.addAll(waterfundtaxoffice);
                }
            }
        }
        if (!"count".equals(taxlimit)) {
            taxOffices.add(taxauthorityid);
        }
        return taxOffices;
    }


    /**
     * Equal start and end mean the count period: records starting on or before that date with
     * payperiod count. Otherwise a record must match the period exactly. The exception is
     * ID_GHJH_ZPSM, ID_GHCBJ_ZPSM, ID_DWFHF_ZPSM and ID_CZLJCLF_ZPSM, which accept any record
     * inside the period whose payperiod equals the period key. Only records with sbbid 0 are read.
     */
    private static DynamicObjectCollection queryAccount(Long zspmId, Long orgId, Date skssqq, Date skssqz, String taxlimit) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2;
        QFilter q3;
        if (skssqq.compareTo(skssqz) == 0) {
            q2 = new QFilter("startdate", "<=", skssqq);
            q3 = new QFilter("payperiod", "=", "count");
        } else {
            q2 = new QFilter("startdate", "=", skssqq);
            q3 = new QFilter("enddate", "=", skssqz);
            if (ZspmConstant.ID_GHJH_ZPSM.equals(zspmId)||ZspmConstant.ID_GHCBJ_ZPSM.equals(zspmId)
            || ZspmConstant.ID_DWFHF_ZPSM.equals(zspmId) || ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId)) {
                q2 = new QFilter("startdate", ">=", skssqq);
                q3 = new QFilter("enddate", "<=", skssqz);
                q3.and(new QFilter("payperiod", "=", taxlimit));
            }

        }
        QFilter q4 = new QFilter("sbbid", "=", 0L);

        return QueryServiceHelper.query(accountMap.get(zspmId), "taxoffice", new QFilter[]{q1, q2, q3, q4});
    }

    /**
     * A null entry is rejected, and year-period ID_DFSLJSJJ_ZPSM and ID_CZLJCLF_ZPSM entries
     * always pass. Any other entry passes only when its taxperiod is a key of skssqzMap.
     */
    public static boolean filterZspmByDeclareDate(DynamicObject object, Map<String, Map<String, Date>> skssqzMap) {
        if (object != null) {
            String taxperiod = object.getString("taxperiod");
            Long zspmId = object.getLong("collectrate.id");
            if ("year".equals(taxperiod) && (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId) || ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId))) {
                return true;
            }
            return skssqzMap.get(object.getString("taxperiod")) != null;
        }
        return false;
    }


}
