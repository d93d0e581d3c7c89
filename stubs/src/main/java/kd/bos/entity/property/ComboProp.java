// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A combo field: its items come from the metadata ({"type": "text", "items": {"value": "name"}}). */
public class ComboProp implements IDataEntityProperty {
    private final String name;
    private final List<Item> items = new ArrayList<>();

    public ComboProp(String name, Map<String, String> items) {
        this.name = name;
        for (Map.Entry<String, String> e : items.entrySet()) {
            this.items.add(new Item(e.getKey(), new LocaleString(e.getValue())));
        }
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return String.class;
    }

    public List<Item> getComboItems() {
        return items;
    }

    public static class Item {
        private final String value;
        private final LocaleString name;

        Item(String value, LocaleString name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public LocaleString getName() {
            return name;
        }
    }
}
