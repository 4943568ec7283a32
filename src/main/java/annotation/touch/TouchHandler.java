/*
 * Contract for handling touch events on a view, with dismiss and clear hooks; ModeSource streams
 * annotation commands.
 */
package annotation.touch;

import android.view.MotionEvent;
import android.view.View;

import app.annotation3.AnnotationCommand;

import io.reactivex.rxjava3.core.Observable;

public interface TouchHandler {

    interface ModeSource {
        Observable<AnnotationCommand> loadModes();
    }

    boolean onTouch(MotionEvent event, View targetView);

    void dismiss();

    void clear();
}
