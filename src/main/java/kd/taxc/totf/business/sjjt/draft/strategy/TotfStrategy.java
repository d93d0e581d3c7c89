/*
 * Contract for draft-data fetch strategies: getEngineGroup lists the engine task groups and
 * executeRuleFetch runs them against a request context and engine model.
 */
package kd.taxc.totf.business.sjjt.draft.strategy;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.totf.common.dto.DraftFetchResultDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;

public interface TotfStrategy {
	/**
	 * Throws when a task fails, the wait is interrupted or a wait times out.
	 */
	List<DraftFetchResultDto> executeRuleFetch(RequestContext context, TotfDraftEngineModel taxDraftEngineModel) throws ExecutionException, InterruptedException, TimeoutException;

	List<EngineTask<TotfDraftEngineModel,DraftFetchResultDto>[]> getEngineGroup();
}
