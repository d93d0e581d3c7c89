/*
 * Calls the host's row query with the two general-declaration dynamic-row plug-ins on requests
 * built directly. "qtsf_tysbb" reads the items listed in the "zspm" JSON and sums the org's
 * ledgers over each item's dates, zeroing zero-declared items. "qtsf_fsstysbb" adds one row per
 * card item whose id the request names in "zspmIds". The last part saves two monthly dike ledgers
 * and reads them back as one quarter.
 */
package kd.taxc.totf.business.dynamicrow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The host asks the two dynamic-row plug-ins for the rows of a declaration request. */
class QtsfFetchDataTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/tysb_declare.json");
    }

    /**
     * Each request covers April 2024 for org 1 and office 501, declared on 2024-05-15.
     */
    private static DeclareRequestModel request(long sbbid, String templateType) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(sbbid);
        request.setOrgId(1L);
        request.setTemplateType(templateType);
        request.setSkssqq("2024-04-01");
        request.setSkssqz("2024-04-30");
        request.addBusinessValue("taxoffice", "501");
        request.addBusinessValue("declaredate", "2024-05-15");
        return request;
    }

    @Test
    void rowsFromLedgers() {
        // qtsf_tysbb: the water-fund row of April sums the period's free ledgers (the org is not zero-declared)
        DeclareRequestModel tysb = request(7001L, "qtsf_tysbb");
        // The item list is a JSON array of cell maps; the water fund gives its own dates, while
        // the union fee gives only a "ysx" of 5.
        tysb.addBusinessValue("zspm", "[{\"totf_sjfzsf_dtb#zspm\":\"地方水利建设基金\",\"totf_sjfzsf_dtb#startdate\":\"2024-04-01\","
                + "\"totf_sjfzsf_dtb#enddate\":\"2024-04-30\"},{\"totf_sjfzsf_dtb#zspm\":\"工会经费\",\"totf_sjfzsf_dtb#ysx\":5}]");
        List<Map<String, Object>> rows = DeclareService.queryRows("totf", tysb, new QtsfTysbFetchDataPlugin());
        assertEquals(2, rows.size());
        // The water-fund row is a sum of 150 with a reduction of 3.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) rows.get(0).get("totf_sjfzsf_dtb#ysx")));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) rows.get(0).get("totf_sjfzsf_dtb#jmse")));
        // Two mapping rows: both water-fund ledgers of April were used for declaration 7001.
        assertEquals(2, QueryServiceHelper.query("tctb_source_mapping", "sourceid",
                new QFilter[]{new QFilter("sbbid", "=", 7001L), new QFilter("entity", "=", "totf_water_fund")}).size());
        // the union fee is zero-declared: its amounts are zeroed, its codes blanked
        assertEquals("0.00", rows.get(1).get("totf_sjfzsf_dtb#ysx"));
        assertEquals("", rows.get(1).get("totf_sjfzsf_dtb#deductioncode"));

        // qtsf_fsstysbb: one more row per general-ledger item of the card that the request names
        DeclareRequestModel fss = request(7002L, "qtsf_fsstysbb");
        // One id, in the same "#"-joined form that the item listener caches.
        fss.addBusinessValue("zspmIds", "77");
        rows = DeclareService.queryRows("totf", fss, new QtsfFssrTysbFetchDataPlugin());
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals("海域使用金", row.get("totf_sjfzsf_dtb#zspm"));
        assertEquals("国有资源收入", row.get("totf_sjfzsf_dtb#zsxm"));
        assertEquals("海域子目", row.get("totf_sjfzsf_dtb#zszm"));
        assertEquals("2024-04-01", row.get("totf_sjfzsf_dtb#startdate"));
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) row.get("totf_sjfzsf_dtb#yjfjs")));
        // The row takes its item, project and sub-item names from the card, with a base of 400 and
        // tax of 10.8.
        assertEquals(0, new BigDecimal("10.8").compareTo((BigDecimal) row.get("totf_sjfzsf_dtb#ynse")));

        // the dike fee of a quarter sums its monthly ledgers and takes the latest one's reduction rate
        for (String month : new String[]{"2024-04-01", "2024-05-01"}) {
            DynamicObject dike = BusinessDataServiceHelper.newDynamicObject("totf_embankment_account");
            dike.set("org", 1L);
            dike.set("taxoffice", 501L);
            dike.set("startdate", DateUtils.stringToDate(month));
            dike.set("enddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(month)));
            dike.set("taxableitem", new BigDecimal("100"));
            dike.set("zzsdeductrate", new BigDecimal("0.5"));
            SaveServiceHelper.save(new DynamicObject[]{dike});
        }
        // Same declaration id, but the item's dates now span April to June.
        DeclareRequestModel quarter = request(7001L, "qtsf_tysbb");
        quarter.addBusinessValue("zspm", "[{\"totf_sjfzsf_dtb#zspm\":\"堤围防护费\",\"totf_sjfzsf_dtb#startdate\":\"2024-04-01\","
                + "\"totf_sjfzsf_dtb#enddate\":\"2024-06-30\"}]");
        Map<String, Object> dikeRow = DeclareService.queryRows("totf", quarter, new QtsfTysbFetchDataPlugin()).get(0);
        // 100 + 100 = 200 across the quarter.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) dikeRow.get("totf_sjfzsf_dtb#ysx")));
        assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) dikeRow.get("totf_sjfzsf_dtb#xgmjzbl")));
    }
}
