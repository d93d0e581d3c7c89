/*
 * Engine model that hands the org id and the start and end date strings to EngineModel and also
 * carries the dynamic-row draft DTO. Code that receives the model can reach the draft's template
 * id, fetch rules and status through it.
 */
package kd.taxc.totf.common.dto;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class TotfDraftEngineModel extends EngineModel {

    private DraftDynamicRowDto draftDynamicRowDTO;

    public TotfDraftEngineModel(String orgId, String startDate, String endDate, DraftDynamicRowDto draftDynamicRowDTO) {
        super(orgId, startDate, endDate);
        this.draftDynamicRowDTO = draftDynamicRowDTO;
    }

    public DraftDynamicRowDto getDraftDynamicRowDTO() {
        return draftDynamicRowDTO;
    }

    public void setDraftDynamicRowDTO(DraftDynamicRowDto draftDynamicRowDTO) {
        this.draftDynamicRowDTO = draftDynamicRowDTO;
    }
}
