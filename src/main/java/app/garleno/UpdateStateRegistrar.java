/*
 * Configures a ReducerBuilder so that UpdateState actions reach UpdateReducer. GarleNoInteractor
 * returns the shared INSTANCE from createReducer.
 */
package app.garleno;

import app.reducer.ReducerBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class UpdateStateRegistrar extends Lambda<Unit> implements Function1<ReducerBuilder<GarleNoState>, Unit> {
  public static final UpdateStateRegistrar INSTANCE = new UpdateStateRegistrar();

  public UpdateStateRegistrar() {
    super(1);
  }

  @Override
  public Unit invoke(ReducerBuilder<GarleNoState> p1) {
    register((ReducerBuilder) p1);
    return Unit.INSTANCE;
  }

  public final void register(ReducerBuilder builder) {
    // The action type is registered by its Kotlin class, obtained through Reflection, together
    // with the reducer function that handles it.
    builder.reduceState(Reflection.getOrCreateKotlinClass(GarleNoInteractor.UpdateState.class), UpdateReducer.INSTANCE);
  }
}
