/*
 * An RxJava consumer that, for each emitted annotation command, sets the owning touch controller's
 * drop state to Triggered.
 */
package annotation.touch;

import app.annotation3.AnnotationCommand;

import io.reactivex.rxjava3.functions.Consumer;

 public final class AnnotationConsumer<T> implements Consumer {
     public final TouchAnnotationController owner;

     public AnnotationConsumer(TouchAnnotationController touchAnnotationController) {
         this.owner = touchAnnotationController;
     }

     @Override
     public void accept(Object obj) {
         // Any item that is not an AnnotationCommand fails this cast with a ClassCastException.
         AnnotationCommand annotationCommand = (AnnotationCommand) obj;
         this.owner.dropState = TouchAnnotationController.DropState.Triggered.INSTANCE;
     }
 }
