package annotation.touch;

import app.annotation3.AnnotationCommand;

import l.a.a.e.d;

 public final class AnnotationConsumer<T> implements d {
     public final TouchAnnotationController owner;

     public AnnotationConsumer(TouchAnnotationController touchAnnotationController) {
         this.owner = touchAnnotationController;
     }

     @Override // l.a.a.e.d
     public void a(Object obj) {
         AnnotationCommand annotationCommand = (AnnotationCommand) obj;
         // Receiving any command marks the drop as triggered, whatever that command holds.
         this.owner.dropState = TouchAnnotationController.DropState.Triggered.INSTANCE;
     }
 }
