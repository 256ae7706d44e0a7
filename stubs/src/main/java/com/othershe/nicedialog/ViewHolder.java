// Stand-in for the NiceDialog library (com.othershe.nicedialog): only what this app calls.
package com.othershe.nicedialog;

import android.util.SparseArray;
import android.view.View;

/**
 * Only getView and setOnClickListener; the library also offers setText and setTextColor.
 */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;

    public ViewHolder(View convertView) {
        this.convertView = convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
