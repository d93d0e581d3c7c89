/*
 * Runs rule-fetch engine tasks in ordered groups. Each task in a group gets the request context
 * and engine model and goes to the shared thread pool, and the whole group is awaited before the
 * next group starts, so groups run in sequence while tasks within a group run together. Non-null
 * results are gathered into one list, and the wait timings are logged together at the end.
 * Subclasses supply the groups through getEngineGroup.
 */
package kd.taxc.totf.business.sjjt.draft.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.totf.common.dto.DraftFetchResultDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;

public class AbstactTotfStrategy implements TotfStrategy {

	private static Log logger = LogFactory.getLog(AbstactTotfStrategy.class);
	@Override
	public List<DraftFetchResultDto> executeRuleFetch(RequestContext context, TotfDraftEngineModel draftEngineModel) throws ExecutionException, InterruptedException, TimeoutException {
		List<DraftFetchResultDto> results = new ArrayList<>(0);
		List<Future> futures = new ArrayList<>();
		List<String> engineName = new ArrayList<>();
		List<EngineTask<TotfDraftEngineModel,DraftFetchResultDto>[]> engineTaskList = getEngineGroup();
		List<String> logs = new ArrayList<>(16);
		for (int i = 0; i < engineTaskList.size(); i++) {
			for (EngineTask<TotfDraftEngineModel,DraftFetchResultDto> task : engineTaskList.get(i)) {
				task.setCtx(context);
				task.setEngineModel(draftEngineModel);
				futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
				engineName.add(task.getClass().getName());
			}
			for (int j = 0; j < futures.size(); j++) {
				long start = System.currentTimeMillis();
				// Each wait is capped at 300 seconds. A timeout or a failed task throws out of the
				// method, and results already gathered are dropped.
				Object o = futures.get(j).get(300, TimeUnit.SECONDS);
				if (o != null) {
					results.add((DraftFetchResultDto) o);
				}
				logs.add(engineName.get(i)+"engine uesed time is:"+(System.currentTimeMillis()-start));
			}
			// Cleared so the next group waits only on its own futures.
			futures.clear();
		}
		logger.info(logs.stream().collect(Collectors.joining("\n")));
		return results;
	}

	public List<EngineTask<TotfDraftEngineModel,DraftFetchResultDto>[]> getEngineGroup() {
		// The default is no groups, which makes executeRuleFetch return an empty list.
		return new ArrayList<>(0);
	}
}
