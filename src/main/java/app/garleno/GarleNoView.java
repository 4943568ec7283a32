/*
 * Shows the store's sentences in a RecyclerView from the live_sentences layout and sizes its
 * container to a share of the parent's height. setupViews wires up a bottom-stacked
 * LinearLayoutManager and the SentenceAdapter. The renderer, returned through getRenderer,
 * receives each GarleNoState. It rebuilds the adapter's items and then adjusts the container's
 * layout params.
 */
package app.garleno;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import app.reducer.NucleusBaseView;
import app.reducer.Store;

import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

public final class GarleNoView extends NucleusBaseView<ConstraintLayout, GarleNoState> {

  public final SentenceAdapter sentenceAdapter = new SentenceAdapter();
  public final Function1<GarleNoState, Unit> renderer;

  public GarleNoView(ViewGroup rootView,
      Store<GarleNoState> interactor) {
    super(rootView, R.layout.live_sentences, interactor);
    renderer = new SentencesRenderer();
  }

  @Override public void setupViews() {
    RecyclerView recyclerView = (RecyclerView) findView(R.id.sentences);
    Context context = recyclerView.getContext();
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    // Lays items out from the bottom edge, so a short list sits against the lower edge and newly
    // appended sentences appear there.
    layoutManager.setStackFromEnd(true);
    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setAdapter(sentenceAdapter);
  }

  @Override public Function1<GarleNoState, Unit> getRenderer() {
    return this.renderer;
  }

  /**
   * Renderer function bound to this view; invoke forwards the state to render and returns Unit.
   */
  private final class SentencesRenderer extends Lambda<Unit> implements Function1<GarleNoState, Unit> {
    SentencesRenderer() {
      super(1);
    }

    @Override
    public Unit invoke(GarleNoState value) {
      render((GarleNoState) value);
      return Unit.INSTANCE;
    }

    public final void render(GarleNoState it) {

      SentenceAdapter sentenceAdapter = GarleNoView.this.sentenceAdapter;
      Iterable<LiveSentence> sentences = it.garleNo;
      // Converts each LiveSentence to an adapter Item in the same order. The initial capacity is
      // the collection's size, or 10 when the input is not a Collection.
      Collection<SentenceAdapter.Item> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sentences, 10));
      Iterator<LiveSentence> iterator = sentences.iterator();
      while (iterator.hasNext()) {
        LiveSentence sentence = iterator.next();
        SentenceAdapter.Item item;
        item = new SentenceAdapter.Item(sentence.message, sentence.color, sentence.fontSize);
        destination.add(item);
      }
      List videoSource = (List) destination;
      // Replaces the whole item list and then calls notifyDataSetChanged, so every visible row is
      // rebound instead of diffed.
      sentenceAdapter.items = videoSource;
      sentenceAdapter.notifyDataSetChanged();

      View containerView = GarleNoView.this.getContainerView();
      ViewParent parent = containerView.getParent();
      // Resizing is skipped when the container has no View parent, for example before it is
      // attached.
      View viewParent = parent instanceof View ? (View) parent : null;
      if (viewParent != null) {
        // The container height is a percentage of the parent's height; the container sits at the bottom.
        int parentHeight = viewParent.getHeight();
        // Example: a parent 1200 px tall with a height value of 25 gives 1200 / 100.0 * 25 = 300,
        // truncated to an int.
        int newLayoutHeight = (int) (parentHeight / 100.0 * it.containerHeight.value);
        // Layout params are changed only when the current height differs, so repeated renders at
        // the same height leave them untouched.
        if (containerView.getHeight() != newLayoutHeight) {
          ViewGroup.LayoutParams layoutParams = containerView.getLayoutParams();
          // Only margin-aware params are changed. A top margin equal to the rest of the parent's
          // height pushes the container to the bottom, for example 1200 - 300 = 900.
          if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).height = newLayoutHeight;
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin =
                parentHeight - newLayoutHeight;
          }
        }
      }
    }
  }
}
