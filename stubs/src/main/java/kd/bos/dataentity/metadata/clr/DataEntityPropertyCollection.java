// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity.metadata.clr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public DataEntityPropertyCollection(DynamicObjectType type) {
        for (Map.Entry<String, String> f : type.fields().entrySet()) {
            Map<String, String> items = type.comboItems().get(f.getKey());
            add(items != null ? new ComboProp(f.getKey(), items) : new Prop(f.getKey(), javaType(f.getValue())));
        }
        for (String entry : type.entries().keySet()) {
            add(new Prop(entry, DynamicObjectCollection.class));
        }
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static Class<?> javaType(String t) {
        switch (t) {
            case "text": return String.class;
            case "long": return Long.class;
            case "int": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            case "boolean": return Boolean.class;
            case "locale": return OrmLocaleValue.class;
            default: return t.startsWith("mul:") ? DynamicObjectCollection.class : DynamicObject.class;
        }
    }

    private static final class Prop implements IDataEntityProperty {
        private final String name;
        private final Class<?> type;

        Prop(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Class<?> getPropertyType() {
            return type;
        }
    }
}
