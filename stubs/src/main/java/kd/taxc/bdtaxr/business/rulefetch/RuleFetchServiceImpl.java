// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.rulefetch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

/**
 * Rule-fetch results of a draft, kept in the store entity {@value #ENTITY}
 * {org, skssqq, skssqz, draftid, templateid, purpose, result (the RuleFetchMainDto as JSON)}.
 */
public class RuleFetchServiceImpl {
    public static final String ENTITY = "bdtaxr_rulefetch_result";

    /** Keeps the result; with replace, an earlier result of the same draft and period is dropped first. */
    public void saveFetchResult(RuleFetchMainDto main, boolean replace) {
        if (replace) {
            DeleteServiceHelper.delete(ENTITY, keyFilters(main));
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("org", main.getOrgId());
        row.set("skssqq", main.getSkssqq());
        row.set("skssqz", main.getSkssqz());
        row.set("draftid", main.getDraftId());
        row.set("templateid", main.getTemplateId());
        row.set("purpose", main.getPurpose());
        row.set("result", SerializationUtils.toJsonString(main));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The kept result of the same draft and period, or null. */
    public RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto main) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "result", keyFilters(main));
        return row == null ? null : SerializationUtils.fromJsonString(row.getString("result"), RuleFetchMainDto.class);
    }

    /** The new result, each cell keeping the adjustment of the same kept cell (last amount = amount + adjustment). */
    public RuleFetchMainDto mergeData(RuleFetchMainDto fetched, RuleFetchMainDto kept) {
        if (kept == null) {
            return fetched;
        }
        Map<String, RuleFetchCellSummaryDto> keptCells = new HashMap<>();
        for (RuleFetchCellSummaryDto cell : kept.getRuleFetchCellSummaryList()) {
            keptCells.put(cellKey(cell), cell);
        }
        for (RuleFetchCellSummaryDto cell : fetched.getRuleFetchCellSummaryList()) {
            RuleFetchCellSummaryDto old = keptCells.get(cellKey(cell));
            if (old != null && old.getAdjustAmount() != null) {
                cell.setAdjustAmount(old.getAdjustAmount());
                cell.setLastAmount(cell.getAmount() == null ? old.getAdjustAmount() : cell.getAmount().add(old.getAdjustAmount()));
            }
        }
        return fetched;
    }

    /** Adds the result's cells to the draft's kept result; answers how many cells were added. */
    public long addCellData(RuleFetchMainDto main) {
        DeleteServiceHelper.delete(ENTITY, keyFilters(main));
        saveFetchResult(main, false);
        return main.getRuleFetchCellSummaryList().size();
    }

    private static String cellKey(RuleFetchCellSummaryDto cell) {
        return cell.getReportItem() + "|" + cell.getDynamicUniqueValue();
    }

    private static QFilter[] keyFilters(RuleFetchMainDto main) {
        return new QFilter[]{eq("org", main.getOrgId()), eq("skssqq", main.getSkssqq()), eq("skssqz", main.getSkssqz()),
            eq("draftid", main.getDraftId()), eq("templateid", main.getTemplateId())};
    }

    private static QFilter eq(String field, Object value) {
        return value == null ? new QFilter(field, "is null", null) : new QFilter(field, "=", value);
    }
}
