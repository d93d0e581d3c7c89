// Stand-in for the host platform: written from the project's calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    /** Each call as [key, methodName, args...], for tests to read. */
    public final List<List<Object>> calls = new ArrayList<>();

    /**
     * This stub only records each call in calls and sends nothing anywhere, unlike the platform's
     * proxy, which passes the call on to the control on the client.
     */
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        List<Object> call = new ArrayList<>(Arrays.asList(key, methodName));
        call.addAll(Arrays.asList(args));
        calls.add(call);
    }
}
