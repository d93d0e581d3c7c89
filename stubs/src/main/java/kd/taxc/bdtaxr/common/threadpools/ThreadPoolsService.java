// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

/**
 * Runs tasks at once on the calling thread (so they share its transaction) and hands back completed
 * futures; a task's exception comes out of Future.get as an ExecutionException.
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** One future for each element of task.getValue(), holding task.executor(element). */
    public List<Future<Object>> submitReturnFuture(Task task) {
        List<Future<Object>> futures = new ArrayList<>();
        List<?> values = task.getValue();
        if (values != null) {
            for (Object value : values) {
                futures.add(run(new FutureTask<>(() -> task.executor(value))));
            }
        }
        return futures;
    }

    public <R> Future<R> submitFutrue(EngineTask<?, R> task) {
        return run(new FutureTask<>(task));
    }

    private static <R> FutureTask<R> run(FutureTask<R> future) {
        future.run();
        return future;
    }
}
