/*
 * Interrupts the shared scenario manager whenever the dialog button is clicked, whatever the value
 * of which.
 */
package app.support;

import android.content.DialogInterface;

import app.call.Universal;

final public class ConfirmClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Universal.instance.scenarioManager.interrupt();
    }
}
