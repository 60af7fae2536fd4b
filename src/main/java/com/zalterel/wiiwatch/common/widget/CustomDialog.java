/*
 * Shows a text field with Confirm and Cancel. Confirm reads the field and reports to the listener
 * set by setOnDialogClickListener, while Cancel, and Confirm with no listener, only close the
 * dialog.
 */
package com.zalterel.wiiwatch.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zalterel.wiiwatch.R;

/**
 * Asks for the daily step target. Confirm hands a whole number above 0 to onInputLegitimacy and
 * anything else to onInputIllegal.
 */
public class CustomDialog extends AlertDialog {
    private OnDialogClickListener mListener;

    public interface OnDialogClickListener {
        void onInputLegitimacy(String inputStep);

        void onInputIllegal();
    }

    public CustomDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_input_sync, null);
        final EditText input_editText = (EditText) view.findViewById(R.id.input_editText);
        setTitle(context.getString(R.string.step_target));
        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read at click time, so it is whatever was typed last.
                String input = input_editText.getText().toString();
                if (mListener == null) {
                    return;
                }
                if (isValidStep(input)) {
                    mListener.onInputLegitimacy(input);
                } else {
                    mListener.onInputIllegal();
                }
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        mListener = listener;
    }

    private static boolean isValidStep(String input) {
        try {
            // Accepts 1 up to 2147483647; 0, negatives, decimals such as 12.5, empty text and
            // larger numbers are all refused.
            return Integer.parseInt(input) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
