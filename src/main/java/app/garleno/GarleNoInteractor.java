/*
 * Keeps a sentence list in step with a transcript store. The constructor derives two streams from
 * that store, one of sentences and one of font size, and pairs their latest values. Each pair
 * becomes an UpdateState action, and those actions are relayed into this store's viewActions.
 * createReducer returns UpdateStateRegistrar, which routes each UpdateState to UpdateReducer to
 * build the next GarleNoState.
 */
package app.garleno;

import e.b.a.util.StringUtils;

import app.live.model.Sentence;
import app.live.model.Settings;
import app.live.model.TranscriptState;


import app.reducer.Action;
import app.reducer.BaseStore;
import app.reducer.ReducerBuilder;
import app.reducer.Store;

import app.quality.rules.ViewUtilsKt;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.internal.operators.observable.ObservableJust;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class GarleNoInteractor extends BaseStore<GarleNoState> {

  /**
   * Action carrying the latest sentences and font size. Value equality makes two actions with
   * equal fields compare equal.
   */
  public static final class UpdateState implements Action {
    public final List<Sentence> garleNo;
    public final Settings.Enabled.FontSize fontSize;

    public UpdateState(List<Sentence> garleNo, Settings.Enabled.FontSize fontSize) {
      this.garleNo = garleNo;
      this.fontSize = fontSize;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj instanceof UpdateState) {
        UpdateState other = (UpdateState) obj;
        return Intrinsics.areEqual(this.garleNo, other.garleNo)
            && Intrinsics.areEqual(this.fontSize, other.fontSize);
      }

      return false;
    }

    @Override
    public int hashCode() {
      List<Sentence> list = garleNo;
      // Computes 31 * hash(garleNo) + hash(fontSize), counting null fields as 0, which matches
      // equals comparing both fields.
      int i = (list != null ? list.hashCode() : 0) * 31;
      Settings.Enabled.FontSize fontSize = this.fontSize;
      int hashCode = i + (fontSize != null ? fontSize.hashCode() : 0);
      return hashCode;
    }

    @Override
    public String toString() {
      StringBuilder m = StringUtils.newBuilder("UpdateState(garleNo=");
      m.append(this.garleNo);
      m.append(", fontSize=");
      m.append(this.fontSize);
      m.append(")");
      return m.toString();
    }
  }

  public final Function1<ReducerBuilder<GarleNoState>, Unit> reducer;

  @Override public Function1<ReducerBuilder<GarleNoState>, Unit> createReducer() {
    return reducer;
  }

  public GarleNoInteractor(Store<TranscriptState> featureInteractor, Settings.Enabled.Height height) {
    // Seeds the store with an empty sentence list and the given height. The height never changes
    // afterwards because UpdateReducer copies it from the previous state.
    super(new ObservableJust<>(new GarleNoState(EmptyList.INSTANCE, height)));
    Observable<List<Sentence>> liveMessages = featureInteractor.getState()
        .map(LiveMessagesSelector.INSTANCE);
    Observable<Settings.Enabled.FontSize> fontSize = featureInteractor.getState()
        .map(FontSizeSelector.INSTANCE);
    // Pairs the latest sentences with the latest font size.
    BiFunction<Object, Object, Pair<Object, Object>> toPair = (first, second) -> new Pair<>(first, second);
    // combineLatestArray emits nothing until both sources have emitted once. After that it emits a
    // new pair whenever either source changes, for example when a new sentence arrives while the
    // font size stays the same.
    Observable<Pair<Object, Object>> combined = Observable.combineLatestArray(
        new ObservableSource[] { liveMessages, fontSize }, Functions.toFunction(toPair), Flowable.bufferSize());
    Observable<UpdateState> updates = combined.map(UpdateStateCombiner.INSTANCE);
    // The relay subscription is kept in disposables, which ties its lifetime to that collection.
    disposables.add(ViewUtilsKt.relay(updates, viewActions));


    this.reducer = UpdateStateRegistrar.INSTANCE;
  }
}
