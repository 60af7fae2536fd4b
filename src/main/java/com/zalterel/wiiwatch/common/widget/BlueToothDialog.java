/*
 * Builds a message dialog with one OK button whose null listener only closes it; callers still
 * call show.
 */
package com.zalterel.wiiwatch.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalterel.wiiwatch.R;

/**
 * Says that the watch must be connected first.
 */
public class BlueToothDialog extends AlertDialog {

    public BlueToothDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.Bluetooth_not_connected));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
