/*
 * Declares the contract for the settings state holder: callers push Action values into actions(),
 * observe the resulting State stream from getState(), and call clear to stop processing. State has
 * three cases here: Loading, Ready with a settings list, and Failure with the error. Load is the
 * action that requests a fetch.
 */
package app.settings;

import app.reducer.Action;

import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

public interface SettingsInteractor {

    Observable<State> getState();

    Observer<Action> actions();

    void clear();

    abstract class State {

        public static final class Loading extends State {
            /**
             * Loading has no equals override and compares by identity, so reuse INSTANCE rather
             * than creating new objects.
             */
            public static final Loading INSTANCE = new Loading();
        }

        public static final class Ready extends State {
            public final List<Setting> settings;

            public Ready(List<Setting> settings) {
                this.settings = settings;
            }

            @Override
            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof Ready) {
                        Ready other = (Ready) o;
                        if (Objects.equals(settings, other.settings)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return settings != null ? settings.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Ready(settings=" + settings + ")";
            }
        }

        public static final class Failure extends State {
            public final Throwable throwable;

            public Failure(Throwable throwable) {
                this.throwable = throwable;
            }

            @Override
            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof Failure) {
                        Failure other = (Failure) o;
                        // Throwable does not override equals, so two Failure states are equal only
                        // when they hold the same exception object.
                        if (Objects.equals(throwable, other.throwable)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return throwable != null ? throwable.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Failure(throwable=" + throwable + ")";
            }
        }
    }

    final class Load implements Action {
        /**
         * The reducer checks for Load with Objects.equals against INSTANCE, which falls back to
         * identity, so a separately created Load would not start a fetch.
         */
        public static final Load INSTANCE = new Load();
    }
}
