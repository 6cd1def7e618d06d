/*
 * Keeps at most one shared dialog in a static field. message() reuses an open PopupMessage and
 * updates its title and text, or dismisses any other dialog and builds a new one; cancel()
 * dismisses and clears the field.
 */
package com.landario.smartone.ui.popup;

import android.app.Dialog;
import android.content.Context;

public class Popup {
    public static final int STATE_OK = 0x00;
    public static final int STATE_CANCEL = 0x01;

    private static Dialog mDialog;

    public interface DialogCallBack {
        public void callback(int state);
    }

    public static PopupMessage message(Context context, String title, String msg, DialogCallBack cb) {
        if (!(mDialog instanceof PopupMessage)) {
            Popup.cancel();
        }

        // An existing PopupMessage keeps its first callback, so cb is only used when a new dialog
        // is built here.
        if(mDialog == null) {
            mDialog = new PopupMessage(context, cb);
            mDialog.show();
        }
        if (title != null) ((PopupMessage)mDialog).setTitle(title);
        if (msg != null) ((PopupMessage)mDialog).setText(msg);
        return (PopupMessage)mDialog;
    }

    public static void cancel() {
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
