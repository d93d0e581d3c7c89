/*
 * Exercises TotfDraftReportDataUpgradeService.beforeExecuteSqlWithResult against the taxc route.
 * Drafts of the listed types are copied into new main rows, each with one detail row per cell; old
 * drafts stay, and provision-tax rows are repointed to the copies. The second test drops the
 * provision-tax table so the last step throws, then checks that nothing the run copied remains.
 * Both tests read tables back through rows, which keys each returned row by one column.
 */
package kd.taxc.totf.business.service.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;

class DraftDataUpgradeTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/draft-upgrade.json");
    }

    @Test
    void copiesListedDraftsIntoCellsAndRepointsProvisionTaxes() {
        UpgradeResult result = new TotfDraftReportDataUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "totf.sql");
        // The count in the log is 2, matching the two copies DJT001 and DJT002.
        assertEquals("TotfDraftReportDataUpgrageService success：2", result.getLog());

        // The like filter with D% picks only the copies by bill number; all drafts are counted
        // separately further down.
        Map<String, Row> mains = rows("select fid,fbillno,ftemplatetype,fdrafttype,fdraftpurpose,forgid,fjtynsesum from t_tpo_declare_main_tsd where fbillno like ?", "D%", "fbillno");
        assertEquals(2, mains.size());
        Row ghjf = mains.get("DJT001");
        assertEquals("QTSF_JTDG", ghjf.getString("ftemplatetype"));
        assertEquals("ghjf_jtdg", ghjf.getString("fdrafttype"));
        assertEquals("sjjt", ghjf.getString("fdraftpurpose"));
        assertEquals(501L, ghjf.getLong("forgid"));
        assertEquals(0, new BigDecimal("11").compareTo(ghjf.getBigDecimal("fjtynsesum")));
        assertEquals("whsyjsf_jtdg", mains.get("DJT002").getString("fdrafttype"));
        // A draft of a type not in the list has no copy, so looking up DJT003 gives null.
        assertNull(mains.get("DJT003"), "a type outside the list is not copied");
        // Five rows are the three original drafts plus the two copies; the failure test leaves
        // exactly those three.
        assertEquals(5, rows("select fid from t_tpo_declare_main_tsd", null, "fid").size(), "old drafts are kept");

        // Cells are keyed by fcellnumber, which has the form row prefix, #1#, then column name.
        Map<String, Row> ghjfCells = rows("select fcellnumber,fvalue,frow from t_tpo_declare_detail_tsd where fentryid = ?", ghjf.getLong("fid"), "fcellnumber");
        assertEquals(15, ghjfCells.size());
        // fvalue is stored as text, so it is parsed to BigDecimal and compared with compareTo,
        // which ignores scale.
        assertEquals(0, new BigDecimal("1000").compareTo(new BigDecimal(ghjfCells.get("qtsfjtdg_dth#1#qtsfjtdg_dth_ysx").getString("fvalue"))));
        assertEquals(0, new BigDecimal("11").compareTo(new BigDecimal(ghjfCells.get("qtsfjtdg_dth#1#qtsfjtdg_dth_jtynse").getString("fvalue"))));
        assertEquals("1494965873226779648", ghjfCells.get("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm").getString("fvalue"));
        assertEquals("0", ghjfCells.get("qtsfjtdg_dth#1#qtsfjtdg_dth_jmxzdm").getString("fvalue"));
        // frow keeps a row number of its own, 21 here, not the 1 in the cell key.
        assertEquals(21L, ghjfCells.get("qtsfjtdg_dth#1#qtsfjtdg_dth_ysx").getLong("frow"));
        Map<String, Row> whsyCells = rows("select fcellnumber,fvalue from t_tpo_declare_detail_tsd where fentryid = ?", mains.get("DJT002").getLong("fid"), "fcellnumber");
        assertEquals(13, whsyCells.size());
        assertEquals(0, new BigDecimal("5000").compareTo(new BigDecimal(whsyCells.get("qtsfjtdg_dth#1#qtsfjtdg_dth_yzsr").getString("fvalue"))));
        // Twenty-eight is the fifteen ghjf cells plus the thirteen whsy cells; no other detail
        // rows exist.
        assertEquals(28, rows("select fid from t_tpo_declare_detail_tsd", null, "fid").size());

        Map<String, Row> taxes = rows("select fid,fentitytype,fentitynumber from t_itp_proviston_taxes", null, "fid");
        // Row 31 now names the copy DJT001 and the list entity type.
        assertEquals("DJT001", taxes.get("31").getString("fentitynumber"));
        assertEquals("totf_jtdg_list", taxes.get("31").getString("fentitytype"));
        // Row 32 ends with JT003 and totf_sjjt_bill, not a copy's number.
        assertEquals("JT003", taxes.get("32").getString("fentitynumber"));
        assertEquals("totf_sjjt_bill", taxes.get("32").getString("fentitytype"));
    }

    @Test
    void failureRollsBackEveryCopy() throws SQLException {
        // the last step (repointing provision taxes) fails: the copied drafts and cells must go too
        try (Statement s = Store.connection().createStatement()) {
            // The raw statement on Store.connection bypasses the service, so only the final
            // repoint step meets a missing table.
            s.execute("drop table t_itp_proviston_taxes");
        }
        TotfDraftReportDataUpgradeService service = new TotfDraftReportDataUpgradeService();
        assertThrows(RuntimeException.class, () -> service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "totf.sql"));
        // Only the three original drafts remain, and zero detail rows means the copied cells were
        // undone as well.
        assertEquals(3, rows("select fid from t_tpo_declare_main_tsd", null, "fid").size());
        assertEquals(0, rows("select fid from t_tpo_declare_detail_tsd", null, "fid").size());
    }

    /**
     * A null param selects the query overload without bind values. A duplicate key keeps the last
     * row read, and try-with-resources closes the DataSet.
     */
    private static Map<String, Row> rows(String sql, Object param, String key) {
        Map<String, Row> out = new HashMap<>();
        try (DataSet ds = param == null ? DB.queryDataSet("test", DBRoute.of("taxc"), sql)
                : DB.queryDataSet("test", DBRoute.of("taxc"), sql, param)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                out.put(row.getString(key), row);
            }
        }
        return out;
    }
}
