/*
 * Calls TaxableListQueryServiceHelper.queryDeclareTaxableList for org 1 with the categories
 * qtsf_tysbb and whsyjsf as of 2024-05-15. Two fixtures are loaded, and the test checks which rows
 * are due and how a due row merges with a declaration already filed. Rows are indexed by their
 * taxcatetory value before the checks.
 */
package kd.taxc.totf.business.taxablelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Seed;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The taxable declaration list of May 2024, card items merged with the declarations already filed. */
class TaxableListTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/tysb_declare.json");
        // Both fixtures are loaded after the reset, so the filed declarations and the card items
        // are present together.
        Seed.load("seed/taxable_list.json");
    }

    @Test
    void taxableListOfMay() {
        List<Map<String, Object>> rows = TaxableListQueryServiceHelper.queryDeclareTaxableList(Collections.singletonList(1L),
                Arrays.asList("qtsf_tysbb", "whsyjsf"), DateUtils.stringToDate("2024-05-15"));
        // toMap throws an IllegalStateException on a repeated category, so this also requires at
        // most one row per category.
        Map<Object, Map<String, Object>> byCategory = rows.stream().collect(Collectors.toMap(r -> r.get("taxcatetory"), r -> r));
        // the licence is refused: only the zero-declared union fee and culture fee are due (water fund: parameter off;
        // the season union-preparation fee is not due in May)
        assertEquals(2, rows.size(), rows.toString());

        // the union fee of April merges with the declaration already filed at the same tax office
        Map<String, Object> union = byCategory.get(BaseTaxCategory.QTSR);
        assertEquals("TY-0910", union.get("sbbno"));
        assertEquals("declared", union.get("declarestatus"));
        assertEquals(501L, union.get("taxauthority"));
        // A query date in May yields the April period, starting 2024-04-01.
        assertEquals(DateUtils.stringToDate("2024-04-01"), union.get("skssqq"));

        // the culture fee of April is not filed yet
        Map<String, Object> culture = byCategory.get(BaseTaxCategory.WHSYJSF);
        // With no declaration filed, the row carries the not-filed status and the unpaid status
        // constants.
        assertEquals(TaxableListDto.DECLARESTATUS_WBZ, culture.get("declarestatus"));
        assertEquals(TaxableListDto.PAYSTATUS_WJK, culture.get("paystatus"));
        assertEquals("whsyjsf", culture.get("sbbcategory"));
        // The culture fee row ends on 2024-04-30, the last day of April.
        assertEquals(DateUtils.stringToDate("2024-04-30"), culture.get("skssqz"));
    }
}
