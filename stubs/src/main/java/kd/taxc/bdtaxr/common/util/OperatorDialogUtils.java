// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The operation log: each entry {appId, formId, opName, message}, appended to LOG for tests to read. */
public class OperatorDialogUtils {
    public static final List<Map<String, String>> LOG = Collections.synchronizedList(new ArrayList<>());

    public static void operateDialogByAppid(String appId, String formId, String opName, String message) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("appId", appId);
        entry.put("formId", formId);
        entry.put("opName", opName);
        entry.put("message", message);
        LOG.add(entry);
    }
}
