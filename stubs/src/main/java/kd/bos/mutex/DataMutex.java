// Stand-in for the host platform: written from the project's calls.
package kd.bos.mutex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** Edit locks on data, held in memory for the current user of RequestContext. */
public class DataMutex {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "/" + groupId + "/" + dataObjId;
    }

    /** Locks the data for the current user; false when another user holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        Map<String, String> held = LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), info);
        return held == null || userId.equals(held.get("userid"));
    }

    public void release(String dataObjId, String groupId, String entityKey) {
        LOCKS.remove(key(dataObjId, groupId, entityKey));
    }

    /** The holder of the lock ("userid"), or an empty map. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataObjId, groupId, entityKey));
        return info == null ? Collections.<String, String>emptyMap() : new HashMap<>(info);
    }
}
