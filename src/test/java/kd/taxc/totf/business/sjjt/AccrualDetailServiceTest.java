/*
 * Runs each tax type's TotfAccrualDetailService implementation on the same bill header: org 701,
 * tax type 51 and the first quarter of 2024. It then checks the single entry row each one fills
 * from the seeded ledgers. fill builds a fresh bill, calls generateAccrualDetail and asserts the
 * draft type and row count. check compares field and value pairs numerically.
 */
package kd.taxc.totf.business.sjjt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Seed;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class AccrualDetailServiceTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/accrual-details.json");
    }

    @Test
    void eachTaxTypeFillsItsBillRowFromThePeriodsLedgers() {
        // union fee: base (1000 - 200) x 1 = 800.00, x 0.02 = 16.00, less relief 1 and paid 5; the 2023 ledger is outside
        DynamicObject row = fill(new GhjfSjjtDetailServiceImpl(), "ghjf");
        check(row, "jfyj", "800.00", "flhdwse", "0.02", "ynfe", "16.00", "jtynfe", "10.00");
        // union preparation fee: (2000 - 500) x 0.4 = 600.00, x 0.025 = 15.00, less paid 3
        check(fill(new GhcbjSjjtDetailServiceImpl(), "ghcbj"), "jfyj", "600.00", "ynfe", "15.00", "jtynfe", "12.00");
        // embankment fee: 50000 x 0.001 = 50.00, less relief 10
        check(fill(new DwfhfSjjtDetailServiceImpl(), "dwfhf"), "jfyj", "50000.00", "ynfe", "50.00", "jtynfe", "40.00");
        // refuse fee: ((3000 - 1000) x 0.05 - 20) x 1 = 80.00, less paid 30
        check(fill(new CzljclfSjjtDetailServiceImpl(), "czljclf"), "jfyj", "2000.00", "zsbz", "0.05", "kcs", "20", "ynfe", "80.00", "jtynfe", "50.00");
        // disabled-employment fund: average 20000000 / 200 = 100000.00, (200 x 0.015 - 2) x 100000.00, less paid 1000
        check(fill(new CjrjybzjSjjtDetailServiceImpl(), "cjrjybzj"), "snzzzgnpjgz", "100000.00", "ynfe", "100000.00", "jtynfe", "99000.00");
        // water fund: the sjjt rule fetches the quarter's income >= 100000 (500000), x 0.0006
        check(fill(new SljjSjjtDetailServiceImpl(), "sljsjj"), "yjfjs", "500000", "zsbz", "0.0006", "ynfe", "300.00", "jtynfe", "300.00");
        // culture fee: the rule fetches income < 100000 (30000), less deductions 10000, x the 2024 rate 0.03
        check(fill(new WhsySjjtDetailServiceImpl(), "whsyjsf"), "yzsr", "30000", "jcx", "10000", "jfxse", "20000.00", "feerate", "0.03", "jtynfe", "600.00");
    }

    private static DynamicObject fill(TotfAccrualDetailService service, String draftType) {
        // Each call gets a new bill, so no entry row from one service carries into the next.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("totf_sjjt_bill");
        bill.set("org", 701L);
        bill.set("taxtype", 51L);
        bill.set("skssqq", DateUtils.stringToDate("2024-01-01"));
        bill.set("skssqz", DateUtils.stringToDate("2024-03-31"));
        service.generateAccrualDetail(bill);
        // generateAccrualDetail writes drafttype onto the bill it is given, not only into the
        // entry.
        assertEquals(draftType, bill.getString("drafttype"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        // The row's zspm_id is the bill's taxtype 51.
        assertEquals(51L, row.getLong("zspm_id"));
        return row;
    }

    private static void check(DynamicObject row, String... fieldsAndValues) {
        // Arguments are read in pairs; an odd count ends with an ArrayIndexOutOfBoundsException at
        // i + 1.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            String field = fieldsAndValues[i];
            // compareTo ignores scale, so "80.00" matches a stored 80. A null field value makes
            // compareTo throw rather than fail the assertion.
            assertEquals(0, new BigDecimal(fieldsAndValues[i + 1]).compareTo(row.getBigDecimal(field)), field + " = " + row.getBigDecimal(field));
        }
    }
}
