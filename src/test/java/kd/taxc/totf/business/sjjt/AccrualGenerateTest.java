/*
 * Covers AccrualGenerateServiceImpl both from the totf_accrualgenerate_test form and by a direct
 * call. Clicking btnok with org 101, GHJF and an April date creates one draft for the plan period
 * before the date, then closes the form. generateAccrual takes orgIds, accrualDate and
 * taxTypeNumbers and returns successOrgIds. A failure for any org undoes every draft of that run,
 * and rerunning for the same key replaces the draft instead of adding one.
 */
package kd.taxc.totf.business.sjjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class AccrualGenerateTest {
    private static final Long GHJF = 1457212597437747200L;

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/accrual-generate.json");
    }

    @Test
    void btnokCreatesTheDraftOfThePlanPeriodBeforeTheDate() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_accrualgenerate_test");
        View view = View.open(p, null);
        // Both org and taxtype take an Object array, one element per selected id.
        view.getModel().setValue("org", new Object[]{101L});
        view.getModel().setValue("taxtype", new Object[]{GHJF});
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2024-04-10"));
        view.click("btnok");

        // The form closes only after the draft was created.
        assertTrue(view.closed);
        DynamicObjectCollection drafts = QueryServiceHelper.query("tpo_declare_main_tsd",
                "billno,org,skssqq,skssqz,templatetype,taxtype,accountorg,accrualplan,drafttype,draftpurpose,jtynsesum,data", new QFilter[0]);
        assertEquals(1, drafts.size());
        DynamicObject draft = drafts.get(0);
        // season plan, accrual date in April: the month before is March, the first quarter
        assertEquals("2024-01-01", DateUtils.format(draft.getDate("skssqq")));
        assertEquals("2024-03-31", DateUtils.format(draft.getDate("skssqz")));
        assertEquals(101L, draft.getLong("org"));
        assertEquals("QTSF_JTDG", draft.getString("templatetype"));
        assertEquals((long) GHJF, draft.getLong("taxtype"));
        assertEquals(101L, draft.getLong("accountorg"), "an accounting org accrues for itself");
        assertEquals(301L, draft.getLong("accrualplan"));
        assertEquals("ghjf_jtdg", draft.getString("drafttype"));
        assertEquals("sjjt", draft.getString("draftpurpose"));
        // Only a non-empty bill number is required, not a particular value.
        assertTrue(draft.getString("billno") != null && !draft.getString("billno").isEmpty());
        // the rows of the draft page: the quarter's wages 15000 at 2%
        assertTrue(draft.getString("data").contains("\"qtsfjtdg_dth#1#qtsfjtdg_dth_ysx\":\"15000.00\""));
        // 15000 x 0.02 = 300.
        assertEquals(0, new BigDecimal("300").compareTo(draft.getBigDecimal("jtynsesum")));
    }

    @Test
    void aLaterFailureRollsBackAndReportsNoOrg() {
        Map<String, Object> args = new HashMap<>();
        // org 102 has a plan but no org record: its report fails after org 101's was created
        args.put("orgIds", Arrays.asList(101L, 102L));
        args.put("accrualDate", DateUtils.stringToDate("2024-04-10"));
        args.put("taxTypeNumbers", Collections.singletonList("023"));
        Map<String, Object> result = new AccrualGenerateServiceImpl().generateAccrual(args);

        // The list is empty even though org 101 was processed first, because the failure for org
        // 102 undid the whole run.
        assertEquals(Collections.emptyList(), result.get("successOrgIds"));
        // No draft survives the failed run.
        assertEquals(0, QueryServiceHelper.query("tpo_declare_main_tsd", "id", new QFilter[0]).size());

        args.put("orgIds", Collections.singletonList(101L));
        // With org 101 alone, the run succeeds and reports just that org.
        assertEquals(Collections.singletonList(101L), new AccrualGenerateServiceImpl().generateAccrual(args).get("successOrgIds"));
        // a second run replaces the draft of the same unique key
        new AccrualGenerateServiceImpl().generateAccrual(args);
        // Two successful runs leave one draft, so the same org, tax type and period map to one
        // row.
        assertEquals(1, QueryServiceHelper.query("tpo_declare_main_tsd", "id", new QFilter[0]).size());
    }
}
