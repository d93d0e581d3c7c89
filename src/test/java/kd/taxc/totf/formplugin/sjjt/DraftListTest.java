/*
 * Opens the list of the totf_sjjt_bill form over seeded rows and checks, in order, which rows it
 * lists, how it shows the period cell, and that checkjtd needs exactly one selected row before it
 * opens an itp_proviston_taxes list whose parameters carry that row's number, org, tax system and
 * a draft flag as text.
 */
package kd.taxc.totf.formplugin.sjjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Seed;

class DraftListTest {

    @BeforeEach
    void seed() {
        // Reset comes before load so that each test starts from this seed file's rows only, with
        // nothing left by an earlier test.
        Seed.reset();
        Seed.load("seed/draft-list.json");
    }

    @Test
    void listsDraftTypesShowsThePeriodAndChecksOneRow() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("totf_sjjt_bill");
        ListView list = ListView.open(p, null);

        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : list.rows) {
            shown.add(row.getPkValue());
        }
        assertEquals(2, shown.size(), "the accrual draft 903 (ghjf_jtdg) is not a draft type: " + shown);
        // The cells list is read at 901's position among the rows, so this relies on the cells
        // having the same order as the rows; the period cell joins its start and end with a
        // hyphen.
        assertEquals("2024-01-01-2024-03-31", list.cells.get(shown.indexOf(901L)).get("skssqq"));

        list.selectRows(901L, 902L);
        assertNull(list.doOperation("checkjtd"));
        assertEquals("请选择一条数据。", list.tips.get(0));
        assertEquals(0, list.shownForms.size());

        list.selectRows(902L);
        list.doOperation("checkjtd");
        ListShowParameter opened = (ListShowParameter) list.shownForms.get(0);
        assertEquals("itp_proviston_taxes", opened.getBillFormId());
        assertEquals("JT-002", opened.getCustomParams().get("entitynumber"));
        assertEquals("101", opened.getCustomParams().get("orgId"));
        assertEquals("1", opened.getCustomParams().get("taxsystem"));
        assertEquals("true", opened.getCustomParams().get("isFromDraft"));
    }
}
