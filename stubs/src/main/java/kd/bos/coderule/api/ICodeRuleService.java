// Stand-in for the host platform: written from the project's calls.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill numbers from a sequence per entity: readNumber shows the next one, getNumber takes it. */
public interface ICodeRuleService {
    String readNumber(String entity, DynamicObject object, String orgId);

    String getNumber(String entity, DynamicObject object, String orgId);
}
