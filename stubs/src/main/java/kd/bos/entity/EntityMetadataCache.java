// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entity) {
        return Metadata.get(entity).getType();
    }
}
