// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search(String key, IFormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }
}
