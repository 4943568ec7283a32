/*
 * Maps each emitted item to a new annotation command built from a fixed position and the drop
 * mode's color. Each command takes the controller's current annotation id, and the controller's id
 * is then advanced, so consecutive commands get successive ids. That id lives on the shared
 * controller and changes on every apply call.
 */
package annotation.touch;

import app.annotation3.AnnotationCommand;
import app.annotation3.AnnotationId;
import app.annotation3.AnnotationParameters;
import app.annotation3.AnnotationPosition;
import app.annotation3.ResourceId;
import app.annotation3.SenderId;
import app.draw.mode.DrawModeController.InteractionMode;

import io.reactivex.rxjava3.functions.Function;

 public final class AnnotationFunction<T, R> implements Function<T, R> {
      public final TouchAnnotationController state;
      public final AnnotationPosition position;
      public final InteractionMode.StandaloneDrawDropMode mode;

     public AnnotationFunction(TouchAnnotationController touchAnnotationController, AnnotationPosition position,
                        InteractionMode.StandaloneDrawDropMode stateInteractionMode) {
         this.state = touchAnnotationController;
         this.position = position;
         this.mode = stateInteractionMode;
     }

     @Override
     @SuppressWarnings("unchecked")
     public R apply(T obj) {
         // The emitted value must be a Long, or this cast throws.
         Long it = (Long) obj;
         SenderId.Empty empty = SenderId.Empty.INSTANCE;
         // Take the controller's current id and advance it for the next annotation
         AnnotationId.Specific next = this.state.annotationId;
         this.state.annotationId = next.next();
         AnnotationPosition annotationPosition = this.position;
         InteractionMode.StandaloneDrawDropMode stateInteractionMode = this.mode;
         // The sender is always Empty and the resource id is fixed at 1. The color is read from
         // the mode passed at construction.
         return (R) new AnnotationCommand(true, true, new AnnotationParameters(empty, false, next, false, 
                 new ResourceId(1),
                 annotationPosition,
                 null, null, null, stateInteractionMode.color, null, 1482));
     }
 }
