/*
 * Pairs a dynamic-row model with the list of per-cell fetch summaries that goes with it, so one
 * value can return both. The constructor takes both at once and stores the references as given.
 * Setters can later replace either, and nothing here rejects null.
 */
package kd.taxc.totf.common.dto;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DraftFetchResultDto{

    private DynamicRowModel dynamicRowModel;

    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto;

    public DraftFetchResultDto(DynamicRowModel dynamicRowModel, List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto ) {
        this.dynamicRowModel = dynamicRowModel;
        this.ruleFetchCellSummaryDto = ruleFetchCellSummaryDto;
    }

    public DynamicRowModel getDynamicRowModel() {
        return dynamicRowModel;
    }

    public void setDynamicRowModel(DynamicRowModel dynamicRowModel) {
        this.dynamicRowModel = dynamicRowModel;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryDto() {
        return ruleFetchCellSummaryDto;
    }

    public void setRuleFetchCellSummaryDto(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto) {
        this.ruleFetchCellSummaryDto = ruleFetchCellSummaryDto;
    }
}
