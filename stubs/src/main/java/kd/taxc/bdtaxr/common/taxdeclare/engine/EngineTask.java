// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * An engine run for a model; ThreadPoolsService calls it (call runs execute). The stand-in has one
 * request context (RequestContext.get()), so the one given is only kept.
 */
public abstract class EngineTask<M extends EngineModel, R> implements Callable<R> {
    private RequestContext ctx;
    private M engineModel;

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    public M getEngineModel() {
        return engineModel;
    }

    protected abstract R execute() throws Exception;

    @Override
    public R call() throws Exception {
        return execute();
    }

    /** Waits on each future in order; a collection result adds its elements, null adds nothing. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getFutureList(List<Future<Object>> futures) throws InterruptedException, ExecutionException {
        List<T> out = new ArrayList<>();
        for (Future<Object> future : futures) {
            Object result = future == null ? null : future.get();
            if (result instanceof Collection) {
                out.addAll((Collection<T>) result);
            } else if (result != null) {
                out.add((T) result);
            }
        }
        return out;
    }
}
