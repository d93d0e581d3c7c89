// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private final String listFieldKey;
    private final List<ComboItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ComboItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
