// Stand-in for the host platform: written from the project's calls.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Services by interface: the stand-in serves ICodeRuleService from the store's number sequences. */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            // Both methods ignore object and orgId and take numbers from a plain per-entity
            // sequence, while the platform's code rule service builds numbers from the coding rule
            // set up for the entity.
            return (T) new ICodeRuleService() {
                public String readNumber(String entity, DynamicObject object, String orgId) {
                    return Store.number(entity, false);
                }

                public String getNumber(String entity, DynamicObject object, String orgId) {
                    return Store.number(entity, true);
                }
            };
        }
        throw new IllegalArgumentException("stand-in: no service " + type.getName());
    }
}
