/*
 * Sends one call-control code to the native engine when run, using the action's code and
 * controlType unchanged.
 */
package app.call2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;

public class CallControlTask implements Runnable {

    public final int controlType;

    public final Call.CallAction call;

    public CallControlTask(Call.CallExecutor dispatcher, Call.CallAction call, int controlType) {
        this.call = call;
        this.controlType = controlType;
    }

    @Override
    public void run() {
        Jni.nSendCallControl(call.code, controlType);
    }

}
