/*
 * Constructor keeps no state; Callback.DEFAULT is an empty anonymous implementation.
 */
package app.call2;

import net.midanex.sdk.Rtcc;

public class CallbackHolder {

    public CallbackHolder(Rtcc rtcc, Callback cb) {
    }

    public interface Callback {

        Callback DEFAULT = new Callback() {};

    }

}
