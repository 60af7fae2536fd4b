/*
 * Stand-in for ch.ielse.view.SwitchView, a switch widget library no registry here serves. It hands
 * on to the framework's Switch: a click flips it before the click listener runs.
 */
package ch.ielse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchView extends Switch {

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOpened(boolean opened) {
        setChecked(opened);
    }

    public boolean isOpened() {
        return isChecked();
    }
}
