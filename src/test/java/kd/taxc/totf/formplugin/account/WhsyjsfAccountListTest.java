/*
 * Drives the culture-fee ledger list through a scripted ListView over records loaded by Seed,
 * filtered to org 1001. The test runs three steps on one list: the autocollect operation, choosing
 * a deduction code, and clearing that code. Assertions read saved records back from Store, so they
 * check what the operations wrote and not only what the view shows. Order matters: rows must be
 * selected before managejmcode or deldeductioncode, and shownForms indexes count every form the
 * list has shown so far.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;

/** The culture-fee ledger list: open the auto-collect, set and clear deduction codes. */
public class WhsyjsfAccountListTest {

    @BeforeEach
    void seed() {
        // Reset runs before load so each test starts from the same seeded rows; the row count of
        // two relies on it.
        Seed.reset();
        Seed.load("seed/whsyjsf.json");
        RequestContext.get().setOrgId(1001L);
    }

    @Test
    void opensAutoCollectAndSetsAndClearsDeductionCodes() {
        ListView list = ListView.open(ShowFormHelper.createShowListForm("totf_whsyjsf_account", true), null);
        list.getControlFilters().setFilter("org.id", "1001");
        list.refresh();
        assertEquals(2, list.rows.size());

        list.doOperation("autocollect");
        // The auto-collect form is the first form this list shows, so it sits at index 0. Its
        // close callback id is how the list recognises that form's return.
        FormShowParameter autocollect = list.shownForms.get(0);
        assertEquals("totf_whsyjsf_autocollect", autocollect.getFormId());
        assertEquals("1001", autocollect.getCustomParams().get("orgid"));
        assertEquals("autocollect", autocollect.getCloseCallBack().getActionId());

        // the picker lists the 026 codes only; the chosen one goes on both selected ledgers
        list.selectRows(11L, 12L);
        list.doOperation("managejmcode");
        // Index 1, because the auto-collect form shown earlier stays in shownForms.
        ListView picker = (ListView) list.openShown(list.shownForms.get(1));
        assertEquals("[8001, 8002]", picker.rows.stream().map(r -> r.getString("id")).sorted().collect(Collectors.toList()).toString());
        picker.selectRows(8002L);
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        // One picked row, 8002, is written to every selected ledger, so 11 and 12 end up with the
        // same code.
        assertEquals(8002L, Store.load("totf_whsyjsf_account", 11L).getLong("taxdeduction.id"));
        assertEquals(8002L, Store.load("totf_whsyjsf_account", 12L).getLong("taxdeduction.id"));

        // clearing asks first; cancel keeps the codes, yes clears them and puts the balance back to the amount
        list.selectRows(12L);
        list.doOperation("deldeductioncode");
        assertEquals(1, list.confirms.size());
        // The confirm is raised by doOperation and nothing changes until it is answered; Cancel
        // leaves ledger 12 as it was.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(8002L, Store.load("totf_whsyjsf_account", 12L).getLong("taxdeduction.id"));
        // A second doOperation raises a fresh confirm, which is then answered Yes.
        list.doOperation("deldeductioncode");
        list.answerConfirm(MessageBoxResult.Yes);
        DynamicObject cleared = Store.load("totf_whsyjsf_account", 12L);
        assertEquals(null, cleared.getDynamicObject("taxdeduction"));
        assertEquals(0, BigDecimal.ZERO.compareTo(cleared.getBigDecimal("deductionamount")));
        assertEquals(0, new BigDecimal("300").compareTo(cleared.getBigDecimal("bqybtse")));
        // Ledger 11 was not selected for the delete and keeps 8002, so clearing touches only the
        // selected rows.
        assertEquals(8002L, Store.load("totf_whsyjsf_account", 11L).getLong("taxdeduction.id"));
        assertTrue(list.successes.contains("删除成功"));
    }
}
