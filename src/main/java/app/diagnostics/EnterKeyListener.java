/*
 * Key listener that makes the Enter key clear focus from the given EditText instead of going
 * through default key handling.
 */
package app.diagnostics;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class EnterKeyListener implements View.OnKeyListener {
    public final EditText editText;


    public EnterKeyListener(EditText editText) {
        this.editText = editText;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter key-down is consumed by returning true. The matching key-up and all other
        // keys return false, so default handling still applies to them.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                editText.clearFocus();
                return true;
            }
        }
        return false;
    }
}
