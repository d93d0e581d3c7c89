// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Operations;

/** Import plug-in: beforeSave may log and drop rows; save turns the rows into entity objects and saves them. */
public class BatchImportPlugin {

    /** Host: imports the rows (a mutable list) of one entity; failures go to the logger by row. */
    public ApiResult importData(List<ImportBillData> rows, ImportLogger logger) {
        beforeSave(rows, logger);
        return save(rows, logger);
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** References ({"number": ...} or {"importprop": p, p: ...}) are found in the store; then the save operation. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> built = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            String entityId = row.getEntityType().getName();
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityId);
            String error = fill(object, row.getEntityType(), row.getData());
            if (error != null) {
                logger.log(row.getStartIndex(), error).fail();
                messages.add(error);
            } else {
                built.add(row);
                objects.add(object);
            }
        }
        if (!objects.isEmpty()) {
            String entityId = built.get(0).getEntityType().getName();
            OperationResult result = Operations.execute(entityId, "save", objects.toArray(new DynamicObject[0]),
                    new OperateOption());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                logger.log(built.get(info.getDataEntityIndex()).getStartIndex(), info.getMessage()).fail();
                messages.add(info.getMessage());
            }
            if (result.getMessage() != null) {
                for (ImportBillData row : built) {
                    logger.log(row.getStartIndex(), result.getMessage()).fail();
                }
                messages.add(result.getMessage());
            }
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(messages.isEmpty());
        apiResult.setMessage(messages.isEmpty() ? null : String.join("\n", messages));
        return apiResult;
    }

    /** Sets the JSON fields on the object (entries as arrays of rows); returns an error message or null. */
    private static String fill(DynamicObject object, DynamicObjectType type, JSONObject data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectType entryType = type.entries().getOrDefault(key, new DynamicObjectType(key));
                for (Object entryRow : (JSONArray) value) {
                    DynamicObject entryObject = object.getDynamicObjectCollection(key).addNew();
                    String error = fill(entryObject, entryType, (JSONObject) entryRow);
                    if (error != null) {
                        return error;
                    }
                }
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                String refEntity = type.refEntity(key);
                String prop = ref.getString("importprop") == null ? "number" : ref.getString("importprop");
                DynamicObject found = refEntity == null ? null : QueryServiceHelper.queryOne(refEntity, "id",
                        new QFilter[]{new QFilter(prop, "=", ref.get(prop))});
                if (found == null) {
                    return key + ": no " + refEntity + " with " + prop + " " + ref.get(prop);
                }
                object.set(key, found.get("id"));
            } else {
                object.set(key, value);
            }
        }
        return null;
    }
}
