// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** New declaration ids (from the store's id generator) and numbers (from the code rule of the entity). */
public class DeclareServiceHelper {

    public static Long generateSBBId(String entity) {
        return DB.genLongId(entity);
    }

    public static String generateSBBNo(String entity) {
        return generateSBBNo(entity, null, null);
    }

    public static String generateSBBNo(String entity, DynamicObject data, String orgId) {
        DynamicObject source = data != null ? data : BusinessDataServiceHelper.newDynamicObject(entity);
        return ServiceFactory.getService(ICodeRuleService.class).getNumber(entity, source, orgId);
    }
}
