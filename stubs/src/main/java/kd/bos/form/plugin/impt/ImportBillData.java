// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** One bill of an import: its fields as JSON (references as {"number": ...}) and its row in the file. */
public class ImportBillData {
    private final String entityId;
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(String entityId, int startIndex, JSONObject data) {
        this.entityId = entityId;
        this.startIndex = startIndex;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public ImportBillData getEntityMapping() {
        return this;
    }

    public DynamicObjectType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
