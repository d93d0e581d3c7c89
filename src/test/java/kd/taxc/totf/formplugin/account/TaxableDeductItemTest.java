/*
 * Runs the taxable deduction item bill through its whole life in one test. It opens the form
 * behind the licence check, defaults and snaps fields on a new form, and refuses three bad saves
 * in one batch. It then saves a good item, lists both stored items and rejects import rows. seed()
 * rebuilds the store before each test and puts org 101 and user 1 in the request context, so the
 * defaults and refusals depend on that seeded data. fill() writes the same January voucher through
 * any setter, so a detached DynamicObject and the live form model get identical values.
 * importRow() sends one row to the import plugin so that each date rule can be probed alone.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.totf.opplugin.account.TaxableDeductItemAccountImportPlugin;

/** Taxable deduction items: edit form, list, save checks and import. */
public class TaxableDeductItemTest {
    /**
     * One form id serves the edit form, the save operation, the list, the store lookups and the
     * import rows.
     */
    private static final String ENTITY = "totf_taxable_deduct_item";

    /**
     * The store is reset before each test, so counts such as the two list rows and the two stored
     * items at the end never include items left by an earlier test.
     */
    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/deduct-item.json");
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Takes Object because IDataModel.getValue returns Object. Formatting to yyyy-MM-dd lets
     * assertions compare plain strings and ignore the time of day.
     */
    static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** A January item of the org for the voucher of KC-2401, set field by field. */
    static <T> T fill(BiConsumer<String, Object> set, long org, T target) throws Exception {
        set.accept("org", org);
        set.accept("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        set.accept("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"));
        set.accept("kpfnsrsbh", "91310000MA1FL0001X");
        set.accept("itemname", "广告发布");
        set.accept("vouchertype", "增值税专用发票");
        set.accept("vouchernumber", "00012345");
        return target;
    }

    /**
     * Only the period varies between calls. The org is given as a {"number": ...} reference and
     * the row carries index 3, so each call tests one date rule against an otherwise identical
     * row.
     */
    static ApiResult importRow(String start, String end) {
        List<ImportBillData> rows = new ArrayList<>();
        rows.add(new ImportBillData(ENTITY, 3, JSON.parseObject("{\"org\": {\"number\": \"A01\"}, \"startdate\": \"" + start
                + "\", \"enddate\": \"" + end + "\", \"kpfnsrsbh\": \"91440000MA5D0002Y\", \"itemname\": \"演出服务\", "
                + "\"vouchertype\": \"增值税普通发票\", \"vouchernumber\": \"00067890\", \"amount\": 800}")));
        return new TaxableDeductItemAccountImportPlugin().importData(rows, new ImportLogger());
    }

    @Test
    void formListSaveChecksAndImport() throws Exception {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(ENTITY);
        p.setStatus(OperationStatus.ADDNEW);
        // View.open stops at the licence check and reports the refusal text instead of running the
        // form hooks.
        assertEquals(TaxcLicenseCheckDataServiceHelper.REFUSAL, View.open(p, null).openRefusal);

        // The host's later steps are replayed by hand so the form's defaults can be checked
        // despite that refusal.
        View view = new View(p, null);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        IDataModel m = view.getModel();
        // The first day of the previous month: run on 2024-03-15, this gives 2024-02-01, which the
        // new form is expected to show as its start date.
        LocalDate last = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        assertEquals("handadd", m.getValue("datasource"));
        assertEquals(101L, ((DynamicObject) m.getValue("org")).getLong("id"));
        assertEquals(201L, ((DynamicObject) m.getValue("taxoffice")).getLong("id"));
        assertEquals(last.toString(), day(m.getValue("startdate")));
        assertEquals(Boolean.TRUE, view.enabled.get("vouchernumber"));
        // Setting both dates to 2024-02-14 snaps them to the whole month: start 2024-02-01 and end
        // 2024-02-29, since 2024 is a leap year.
        m.setValue("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-14"));
        m.setValue("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-14"));
        assertEquals("2024-02-01", day(m.getValue("startdate")));
        assertEquals("2024-02-29", day(m.getValue("enddate")));

        // save refusals: a zero-declared org, an org with no culture-fee card, a voucher already listed for January
        DynamicObject zero = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        DynamicObject noCard = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The errors come back in array order: index 0 is org 103 (zero-declared), index 1 is org
        // 102 (no collection item) and index 2 is the form's own entity for org 101, whose January
        // voucher is already stored.
        OperationResult refused = Operations.execute(ENTITY, "save", new DynamicObject[]{fill(zero::set, 103L, zero),
                fill(noCard::set, 102L, noCard), fill(m::setValue, 101L, m.getDataEntity())}, new OperateOption());
        assertEquals(3, refused.getAllErrorOrValidateInfo().size());
        assertTrue(refused.getAllErrorOrValidateInfo().get(0).getMessage().contains("华南广告公司”:“文化事业建设费”核定零申报参数已开启"));
        assertTrue(refused.getAllErrorOrValidateInfo().get(1).getMessage().contains("华北物流公司”未设置相关征收品目"));
        assertTrue(refused.getAllErrorOrValidateInfo().get(2).getMessage().contains("组合值重复时"));

        // the same voucher in February is a good item
        m.setValue("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01"));
        m.setValue("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"));
        OperationResult saved = view.doOperation("save");
        assertTrue(saved.isSuccess());
        // The stored start date is read back by the first success key to show that the snapped
        // value, not the typed one, was persisted.
        assertEquals("2024-02-01", day(Store.load(ENTITY, saved.getSuccessPkIds().get(0)).getDate("startdate")));

        // the list shows each item's period as start~end
        ListView list = ListView.open(ShowFormHelper.createShowListForm(ENTITY, false), null);
        // Two rows: the January item that made the duplicate refusal and the February item just
        // saved.
        assertEquals(2, list.rows.size());
        assertTrue(list.cells.stream().anyMatch(c -> "2024-01-01~2024-01-31".equals(c.get("startdate"))));
        assertTrue(list.cells.stream().anyMatch(c -> "2024-02-01~2024-02-29".equals(c.get("startdate"))));

        // import: bad dates and periods are rejected, then a good row is refused by the licence check
        assertTrue(importRow("2023-02-29", "2023-03-31").getMessage().contains("日期格式错误"));
        assertTrue(importRow("2024-03-02", "2024-03-31").getMessage().contains("必须是月第一天"));
        // March to April covers two months, which is not a month, quarter, half year or full year.
        assertTrue(importRow("2024-03-01", "2024-04-30").getMessage().contains("整月、整季、半年、整年"));
        // A single whole month passes every date check, so the row reaches the licence check and
        // is refused there.
        ApiResult licence = importRow("2024-03-01", "2024-03-31");
        assertFalse(licence.isSuccess());
        assertTrue(licence.getMessage().contains(TaxcLicenseCheckDataServiceHelper.REFUSAL));
        // Still two items: none of the four import attempts stored anything.
        assertEquals(2, Store.select(ENTITY).size());
    }
}
