// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/** An entry shown as cards. */
public class CardEntry extends EntryGrid {
    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    /** Makes the row the entry's current row, without telling listeners. */
    public void selectCard(int row) {
        getModel().setEntryCurrentRowIndex(key, row);
    }
}
