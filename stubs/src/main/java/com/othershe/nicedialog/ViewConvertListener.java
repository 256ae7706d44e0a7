// Stand-in for the NiceDialog library (com.othershe.nicedialog): only what this app calls.
package com.othershe.nicedialog;

public abstract class ViewConvertListener {
    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
