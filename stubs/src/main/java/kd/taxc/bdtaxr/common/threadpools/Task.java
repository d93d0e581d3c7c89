// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

/** A task split into parts: ThreadPoolsService runs executor once for each element of getValue. */
public abstract class Task {
    public abstract List<?> getValue();

    public abstract Object executor(Object value);
}
