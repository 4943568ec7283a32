/*
 * Reduces an UpdateState into the next GarleNoState. Each incoming Sentence becomes a LiveSentence
 * carrying the action's single font size, and the container height is copied from the current
 * state.
 */
package app.garleno;


import app.live.model.Sentence;
import app.live.model.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

public final class UpdateReducer extends Lambda<GarleNoState> implements Function2<GarleNoState, GarleNoInteractor.UpdateState, GarleNoState> {
  public static final UpdateReducer INSTANCE = new UpdateReducer();

  public UpdateReducer() {
    super(2);
  }

  @Override
  public GarleNoState invoke(GarleNoState p1, GarleNoInteractor.UpdateState p2) {
    return reduce((GarleNoState) p1, (GarleNoInteractor.UpdateState) p2);
  }

  public final GarleNoState reduce(GarleNoState state, GarleNoInteractor.UpdateState it) {
    // Every sentence gets the same font size, so a font change restyles all rows. For example,
    // three sentences and one given size produce three LiveSentences with that size, in the same
    // order.
    List<LiveSentence> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(it.garleNo, 10));
    Iterator<Sentence> iterator = it.garleNo.iterator();
    while (iterator.hasNext()) {
      Sentence sentence = iterator.next();
      arrayList.add(new LiveSentence(sentence.text, sentence.color, it.fontSize)
      );
    }
    // The height comes from the previous state, so the value set at construction carries through
    // every update.
    Settings.Enabled.Height height = state.containerHeight;
    return new GarleNoState(arrayList, height);
  }
}
