package com.gizwits.opensource.appkit.CommonModule;

import android.app.AlertDialog;
import android.content.Context;

/** Stand-in for the Gizwits app kit's TipsDialog (not a served artifact): a message with OK. */
public class TipsDialog {
    private final AlertDialog dialog;

    public TipsDialog(Context context, String message) {
        dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    public void show() {
        dialog.show();
    }
}
