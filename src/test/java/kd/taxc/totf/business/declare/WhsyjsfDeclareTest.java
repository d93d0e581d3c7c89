/*
 * Follows the culture-fee declaration page from the org listener through the period, declaration
 * number and read-only reopening. It also covers the deduction-item rows fetched for the saved
 * declaration and the source ids mapped to it. A second test runs the Excel import handler, which
 * checks the sheet's period against the season card and fills cells into the sheet map.
 */
package kd.taxc.totf.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.totf.business.dynamicrow.WhsyjsfImportExcelHandler;
import kd.taxc.totf.business.dynamicrow.YsfwjcxmqdFetchDataPlugin;

/** The culture-fee declaration page — org listener, period of the declare date, deduction-item rows; import and its sheets. */
class WhsyjsfDeclareTest {
    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/whsyjsf_declare.json");
    }

    @Test
    void orgPeriodRowsAndSheets() {
        // the page whsyjsf opened for org 1: the licence refuses it
        FormShowParameter p = new FormShowParameter();
        p.setFormId("whsyjsf");
        // The org comes in as a custom param, so the licence check runs on open.
        p.setCustomParam("orgid", "1");
        View page = View.open(p, null);
        assertTrue(page.errors.contains(TaxcLicenseCheckDataServiceHelper.REFUSAL), page.errors.toString());
        assertNull(page.getModel().getValue("taxoffice"));
        // changing to the zero-declared org 2 gives a tip; the declare date is cleared and the tax office set
        page.getModel().beginInit();
        page.getModel().setValue("declaredate", DateUtils.stringToDate("2024-03-02"));
        page.getModel().endInit();
        // Org 2 is zero-declared: the listener tips, clears the date, and sets office 501 on both
        // the model and the page cache.
        page.getModel().setValue("org", 2L);
        assertTrue(page.tips.get(0).contains("组织二") && page.tips.get(0).contains("零申报"), page.tips.toString());
        assertNull(page.getModel().getValue("declaredate"));
        assertEquals(501L, ((DynamicObject) page.getModel().getValue("taxoffice")).getLong("id"));
        // The cache keeps the office id as a string.
        assertEquals("501", page.pageCache.get("taxoffice"));

        // behind the check, org 1: a declare date in April gives the season card's first quarter and a new declaration
        page.getModel().beginInit();
        page.getModel().setValue("org", 1L);
        page.getModel().endInit();
        // 2024-04-15 gives Q1, 2024-01-01 to 2024-03-31, with no declaration yet, so the page is
        // in edit status with a new number.
        page.getModel().setValue("declaredate", DateUtils.stringToDate("2024-04-15"));
        assertEquals("2024-01-01", page.pageCache.get("skssqq"));
        assertEquals("2024-03-31", page.pageCache.get("skssqz"));
        assertEquals("edit", page.pageCache.get("operationStatus"));
        String number = page.pageCache.get("sbbbillno");
        assertEquals(number, page.getModel().getValue("declarenumber"));
        Long sbbid = Long.valueOf(page.pageCache.get("sbbid"));

        // the report asks the dynamic-row plug-in for the deduction-item list of the declaration the page sent
        List<Map<String, Object>> rows = DeclareService.queryRows("totf", DeclareService.keptRequest(sbbid, null), new YsfwjcxmqdFetchDataPlugin());
        assertEquals(Arrays.asList("甲广告", "乙广告"), rows.stream().map(r -> r.get("totf_whsyjsf_ysfwjcxmqd#kpfdwmc")).collect(Collectors.toList()));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) rows.get(0).get("totf_whsyjsf_ysfwjcxmqd#amount")));
        List<Object> mapped = QueryServiceHelper.query("tctb_source_mapping", "sourceid", new QFilter[]{new QFilter("sbbid", "=", sbbid)})
                .stream().map(d -> d.get("sourceid")).collect(Collectors.toList());
        // Fetching the rows also recorded the source ids 31, 32 and 41 against the declaration.
        assertEquals(Arrays.asList(31L, 32L, 41L), mapped);

        // May is no quarter's declaring month: no due item, the date is cleared
        page.getModel().setValue("declaredate", DateUtils.stringToDate("2024-05-10"));
        // May is no quarter's declaring month, so the date is cleared after the tip.
        assertTrue(page.tips.contains("没有符合纳税期限的“征收品目”。"), page.tips.toString());
        assertNull(page.getModel().getValue("declaredate"));
        // the same April date again opens the kept declaration of the quarter, read only
        page.getModel().setValue("declaredate", DateUtils.stringToDate("2024-04-15"));
        // The same date finds the declaration saved above, so id and number repeat and the status
        // turns to "read".
        assertEquals(Arrays.asList(String.valueOf(sbbid), number, "read"),
                Arrays.asList(page.pageCache.get("sbbid"), page.getModel().getValue("declarenumber"), page.pageCache.get("operationStatus")));

        // the sheets kept with declarations 900 and 901
        List<Map<String, Object>> sheets = WhsyjsfDeclareService.getWhsyjsfZbBySbbId(Arrays.asList(900L, 901L));
        // The sheet numbers are sorted because the order of the returned rows is not fixed.
        assertEquals(Arrays.asList("1", "3"), sheets.stream().map(s -> s.get("ewblxh")).sorted().collect(Collectors.toList()));
    }

    @Test
    void importChecksTheSheetPeriod() {
        // The sheet map uses keys "<entity>#<index>#<field>", and the handler writes its results
        // back into it.
        WhsyjsfImportExcelHandler handler = new WhsyjsfImportExcelHandler();
        ImportDataVo vo = new ImportDataVo();
        vo.setOrgId("1");
        vo.setStartDate(DateUtils.stringToDate("2024-01-01"));
        vo.setEndDate(DateUtils.stringToDate("2024-03-31"));
        // a whole quarter, the end written in the Chinese date format
        Map<String, String> sheet = new HashMap<>();
        sheet.put("tcvat_nsrxx#1#org", "1");
        sheet.put("tcvat_nsrxx#1#skssqq", "2024-01-01");
        // A Chinese-format end date is accepted the same as an ISO one.
        sheet.put("tcvat_nsrxx#1#skssqz", "2024年03月31日");
        handler.initImportData(vo, sheet);
        // The declare date is filled with today's date.
        assertEquals(DateUtils.format(new Date()), sheet.get("tcvat_nsrxx#1#declaredate"));
        assertEquals("1", sheet.get("totf_whsyjsf_zb#1#isshow"));
        // Only sheet 1 is marked shown; sheet 3 gets no "isshow" key.
        assertNull(sheet.get("totf_whsyjsf_zb#3#isshow"));
        // two months of a season card are refused
        sheet.put("tcvat_nsrxx#1#skssqz", "2024年02月29日");
        KDBizException e = assertThrows(KDBizException.class, () -> handler.initImportData(vo, sheet));
        assertTrue(e.getMessage().contains("没有符合纳税期限"));
        // each import gets a new number
        assertNotEquals(handler.getBillNo("1", "2024-03-31"), handler.getBillNo("1", "2024-03-31"));
    }
}
