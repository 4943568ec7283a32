/*
 * Type of the object that Universal.init puts in Holder.instance; BEGIN is always zero.
 */
package app.call;

public interface StartState {
    int BEGIN = begin();

    static int begin() {
        return 0;
    }

    final class Holder {
        public static StartState instance;

        public static final Holder INSTANCE = new Holder();
    }
}
