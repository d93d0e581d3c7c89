// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** An entry shown as a grid; its key is the entry key. */
public class EntryGrid extends Control {
    public final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    public final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** Column properties set by plug-ins: "column.property" to value. */
    public final Map<String, Object> columnProperties = new HashMap<>();

    public void setColumnProperty(String column, String property, Object value) {
        // Only recorded in this map; the platform's grid applies the property to the column shown.
        columnProperties.put(column + "." + property, value);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows (the first becomes the current row) and tells the select-rows listeners. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        selectRows = newRows.stream().mapToInt(Integer::intValue).toArray();
        if (!newRows.isEmpty()) {
            getModel().setEntryCurrentRowIndex(key, newRows.get(0));
        }
        SelectRowsEvent evt = new SelectRowsEvent(this, new ArrayList<>(newRows));
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }
}
