// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

/** A list column: its key is the field path it shows. */
public class AbstractColumnDesc implements IListColumn {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }
}
