// Stand-in for the host platform: written from the project's calls.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    /** Takes the next number of the entity's sequence. */
    public static String getNumber(String entity, DynamicObject object, String orgId) {
        // object and orgId are ignored and the number is the next in a plain per-entity sequence,
        // while the platform applies the coding rule set up for the entity.
        return Store.number(entity, true);
    }
}
