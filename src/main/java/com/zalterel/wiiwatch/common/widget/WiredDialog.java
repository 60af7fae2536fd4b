package com.zalterel.wiiwatch.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalterel.wiiwatch.R;

/**
 * Says that a track line needs at least two recorded points.
 */
public class WiredDialog extends AlertDialog {

    public WiredDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.line_needs_two_points));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
