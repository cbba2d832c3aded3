/*
 * Builds a "Please wait..." ProgressDialog that Back and outside taps cannot close, so the caller
 * must dismiss it.
 */
package com.belnodex.smartnet.helper;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog {

    public static ProgressDialog create(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        return dialog;
    }
}
