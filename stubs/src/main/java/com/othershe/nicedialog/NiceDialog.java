// Stand-in for the NiceDialog library (com.othershe.nicedialog): only what this app calls.
package com.othershe.nicedialog;

public class NiceDialog extends BaseNiceDialog {

    public static NiceDialog init() {
        return new NiceDialog();
    }
}
