/*
 * Supplies one engine group holding a single JtdgRuleEngine, so the inherited fetch runs that
 * engine and returns its result unless it is null.
 */
package kd.taxc.totf.business.sjjt.draft.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.totf.business.sjjt.draft.fetchdata.JtdgRuleEngine;
import kd.taxc.totf.common.dto.DraftFetchResultDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;

public class JtdgStrategy extends AbstactTotfStrategy {

	@Override
	public List<EngineTask<TotfDraftEngineModel,DraftFetchResultDto>[]> getEngineGroup() {
		List<EngineTask<TotfDraftEngineModel,DraftFetchResultDto>[]> engineTaskList = new ArrayList<>(4);
		// A new engine is built on each call, so the context and model set on it are not carried
		// into later calls.
		engineTaskList.add(new EngineTask[]{new JtdgRuleEngine()});
		return engineTaskList;
	}
}
