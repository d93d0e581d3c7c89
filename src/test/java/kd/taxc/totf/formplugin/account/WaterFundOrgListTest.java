/*
 * Opens the per-org breakdown of ledger 8001 for January and checks its two org rows. It then
 * drills into org 1001's taxable item and adjusts it through the detail form. The custom params
 * name the ledger and detail entities the breakdown reads. rowOf() finds a row by org id, so the
 * test never depends on row order, and value() reads one BigDecimal cell. Saving the detail stores
 * adjustment rows and recomputes ledger 8001. When the detail closes, the breakdown the list still
 * holds is rebuilt.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;

/**
 * The per-org breakdown of a water-fund ledger (totf_water_fund_orgs) and its detail adjustment (totf_account_detail).
 */
public class WaterFundOrgListTest {

    @BeforeEach
    public void seed() {
        Seed.reset();
        Seed.load("seed/waterfund-orglist.json");
    }

    /**
     * Throws instead of returning -1, so a missing org fails with its id rather than with an index
     * error further on.
     */
    private static int rowOf(View view, long orgId) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getLong("org.id") == orgId) {
                return i;
            }
        }
        throw new AssertionError("no row for org " + orgId);
    }

    private static BigDecimal value(View view, String field, int row) {
        return (BigDecimal) view.getModel().getValue(field, row);
    }

    @Test
    public void listsEachOrgAndAdjustsTheLedgerThroughTheDetail() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_water_fund_orgs");
        p.setCustomParam("serialno", "8001");
        p.setCustomParam("pkid", 8001L);
        p.setCustomParam("startdate", "2024-01-01");
        p.setCustomParam("enddate", "2024-01-31");
        p.setCustomParam("table_account", "totf_water_fund");
        p.setCustomParam("table_detail", "totf_waterfund_detail");
        View list = View.open(p, null);
        assertEquals(2, list.getModel().getEntryEntity("entryentity").size());
        int own = rowOf(list, 1001L);
        int other = rowOf(list, 1002L);
        assertEquals("2024-01-01~2024-01-31", list.getModel().getValue("taxperiod", own));
        assertEquals(0, new BigDecimal("200000").compareTo(value(list, "taxableitem", own)));
        assertEquals(0, new BigDecimal("200.00").compareTo(value(list, "bqynse", own)));
        // the other org's detail 50000 plus its saved adjustment 1000
        assertEquals(0, new BigDecimal("51000").compareTo(value(list, "taxableitem", other)));

        // The click opens the detail as a form shown by the list. shownForms.get(0) is that first
        // shown form, and openShown runs it with the list as its parent.
        list.hyperLinkClick("entryentity", "taxableitem", own);
        View detail = list.openShown(list.shownForms.get(0));
        DynamicObjectCollection cards = detail.getModel().getEntryEntity("entryentitycard");
        // Three cards: income 150000 first and the manual adjustment row last. Their sum, 200000,
        // matches org 1001's taxable item in the list.
        assertEquals(3, cards.size());
        assertEquals("营业收入", cards.get(0).getString("titlename"));
        assertEquals("地方水利建设基金", cards.get(0).getString("taxitem"));
        assertEquals(0, new BigDecimal("150000").compareTo(cards.get(0).getBigDecimal("amount")));
        assertEquals("手工录入调整金额", cards.get(2).getString("titlename"));
        assertEquals(0, new BigDecimal("200000").compareTo((BigDecimal) detail.getModel().getValue("sumamount")));
        assertEquals(1, detail.getModel().getEntryEntity("entryentitylist").size());

        // a negative total is refused and the form stays open
        detail.getModel().setValue("adjustamount", new BigDecimal("-250000"), 2);
        detail.doOperation("save");
        assertEquals("[计税金额或件数不可为负数，请修改。]", detail.errors.toString());
        assertFalse(detail.closed);

        // The -250000 is cleared first, otherwise it would still drive the total negative. A total
        // of 148000 on card 0 yields an adjustment of 148000 − 150000 = −2000.
        detail.getModel().setValue("adjustamount", BigDecimal.ZERO, 2);
        detail.getModel().setValue("totalamount", new BigDecimal("148000"), 0);
        assertEquals(0, new BigDecimal("-2000").compareTo(cards.get(0).getBigDecimal("adjustamount")));
        detail.doOperation("save");
        assertTrue(detail.closed);
        // The detail hands back 200000 − 2000 = 198000 as adjustsumamount when it closes.
        assertEquals(0, new BigDecimal("198000").compareTo((BigDecimal) ((Map<?, ?>) detail.returnData).get("adjustsumamount")));
        // Three adjustment rows for org 1001 and serial 8001, one per card.
        assertEquals(3, QueryServiceHelper.query("totf_accountdetail_adjust", "id",
                new QFilter[]{new QFilter("org", "=", 1001L), new QFilter("serialno", "=", "8001")}).size());
        // the ledger: 198000 of this org + 50000 and 1000 of the other org, at rate 0.001
        DynamicObject ledger = Store.load("totf_water_fund", 8001L);
        // 198000 + 50000 + 1000 = 249000, and × 0.001 = 249.00.
        assertEquals(0, new BigDecimal("249000").compareTo(ledger.getBigDecimal("taxableitem")));
        assertEquals(0, new BigDecimal("249.00").compareTo(ledger.getBigDecimal("bqybtse")));
        // the breakdown is rebuilt when the detail closes
        assertEquals(0, new BigDecimal("198000").compareTo(value(list, "taxableitem", rowOf(list, 1001L))));
    }
}
