/*
 * Drives the totf_embankment_account ledger form and its save through a View, with org 101 and
 * user 1 set in the RequestContext. View.open is refused by the licence check, so
 * openBehindLicence runs the later host steps directly to reach the plugin's defaults, date
 * snapping, F7 filter and save checks. One test takes a single model through several invalid
 * states, each rejected by doOperation("save"), and then saves a valid May ledger. Finally it
 * opens stored ledger 502 in edit status.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/** The embankment-fee ledger form (DikeProtectionFeeEditPlugin) and its save (DikeProtectionFeeOpPlugin). */
public class DikeProtectionFeeTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/dike.json");
        // The new ledger's default org is 101, the org set here.
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * For ADDNEW the pk is null; EDIT passes the stored ledger's id.
     */
    static BillShowParameter param(OperationStatus status, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("totf_embankment_account");
        p.setStatus(status);
        p.setPkId(pk);
        return p;
    }

    /** The host's steps after preOpenForm, where the licence stand-in refuses. */
    static View openBehindLicence(BillShowParameter p) {
        View v = new View(p, null);
        v.setView();
        v.initialize();
        v.registerListener();
        v.loadData();
        v.afterBindData();
        return v;
    }

    static String day(Object date) {
        // A null date gives null, so a missing value fails the equality check instead of throwing.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    static String errors(OperationResult r) {
        // All error and validation messages are joined with "|", so one contains check searches
        // every message.
        return r.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining("|"));
    }

    @Test
    void newLedgerDefaultsSnapsAndSaveChecks() throws Exception {
        View refused = View.open(param(OperationStatus.ADDNEW, null), null);
        // The refusal is stored on the view, and datasource stays null because no defaults were
        // applied.
        assertEquals(TaxcLicenseCheckDataServiceHelper.REFUSAL, refused.openRefusal);
        assertNull(refused.getModel().getValue("datasource"));

        View view = openBehindLicence(param(OperationStatus.ADDNEW, null));
        IDataModel m = view.getModel();
        // The default period is the previous whole month; on 2024-06-15, for example, this gives
        // 2024-05-01 to 2024-05-31.
        LocalDate last = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        assertEquals("handadd", m.getValue("datasource"));
        assertEquals(101L, ((DynamicObject) m.getValue("org")).getLong("id"));
        assertEquals(201L, ((DynamicObject) m.getValue("taxoffice")).getLong("id"));
        assertEquals("month", m.getValue("payperiod"));
        assertEquals(last.toString(), day(m.getValue("startdate")));
        assertEquals(last.withDayOfMonth(last.lengthOfMonth()).toString(), day(m.getValue("enddate")));
        assertEquals(Boolean.TRUE, view.enabled.get("taxrate"));

        // the user's dates snap to whole months; January overlaps the stored ledger DW-2401
        m.setValue("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-10"));
        m.setValue("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-20"));
        // Dates snap to the first and last day of their month, so 2024-01-10 to 2024-01-20 becomes
        // the whole of January.
        assertEquals("2024-01-01", day(m.getValue("startdate")));
        assertEquals("2024-01-31", day(m.getValue("enddate")));
        // January overlaps DW-2401, so the save returns the overlap message.
        assertTrue(errors(view.doOperation("save")).contains("不能有交集"));

        // two months are neither a month nor the card's period
        m.setValue("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
        m.setValue("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-04-05"));
        // 2024-03-05 to 2024-04-05 snaps to March 1 to April 30, which is neither one month nor
        // the card's period.
        assertTrue(errors(view.doOperation("save")).contains("台账周期应为月或者“月”"));

        // May: the deduction F7 offers only codes covering the month; one that does not is refused
        m.setValue("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-05"));
        m.setValue("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-05"));
        // Row index -1 asks for the header field's F7, and only 402 covers May.
        assertEquals(Collections.singletonList(402L),
                view.f7("taxdeduction", -1).stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
        // Setting 401 directly skips the F7 filter, so the save check is what rejects it.
        m.setValue("taxdeduction", 401L);
        assertTrue(errors(view.doOperation("save")).contains("减免政策代码和名称”的有效期内"));
        m.setValue("taxdeduction", 402L);

        // an org whose card has no embankment fee
        m.setValue("org", 102L);
        assertTrue(view.errors.contains("当前税期不存在有效的“堤围防护费”征收品目，请前往“基础设置”进行维护。"));
        assertTrue(errors(view.doOperation("save")).contains("当前税务组织“江北物流公司”未设置相关征收品目"));

        // Back on org 101, with May and deduction 402 set, every earlier check passes.
        m.setValue("org", 101L);
        OperationResult saved = view.doOperation("save");
        assertTrue(saved.isSuccess(), errors(saved));
        // The stored record is loaded by the first successful pk to check what was actually saved.
        DynamicObject stored = Store.load("totf_embankment_account", saved.getSuccessPkIds().get(0));
        assertEquals(101L, stored.getLong("org.id"));
        assertEquals(1494965873226779650L, stored.getLong("zspm.id"));
        // 2024-05-05 to 2024-05-05 was stored as the whole of May.
        assertEquals("2024-05-01", day(stored.getDate("startdate")));
        assertEquals("2024-05-31", day(stored.getDate("enddate")));
        assertEquals("month", stored.getString("payperiod"));
        assertEquals(402L, stored.getLong("taxdeduction.id"));

        // a declared ledger (its declaration is audited) keeps its amounts locked
        View declared = openBehindLicence(param(OperationStatus.EDIT, 502L));
        assertEquals(Boolean.FALSE, declared.enabled.get("taxrate"));
        assertFalse(declared.enabled.get("bqyjse"));
    }
}
