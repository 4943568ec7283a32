/*
 * Screen view for transcript history shown inside a bottom sheet. The constructor finds the
 * sheet's BottomSheetBehavior, builds the renderer, and builds the one dispatcher stream, which
 * turns the sheet reaching the hidden state into a HideAction. setupViews wires the RecyclerView
 * to the adapter, hides the sheet, and then expands it on a later main-thread pass. Each rendered
 * HistoryState rebuilds the adapter's items from its sentences.
 */
package app.history;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bottomsheet.BottomSheetStateChangeEvent;
import app.bottomsheet.BottomSheetStateObservable;
import app.live.model.Sentence;
import app.quality.rules.ViewUtilsKt;
import app.reducer.Action;
import app.reducer.NucleusBaseView;
import app.reducer.Store;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HistoryView extends NucleusBaseView<ConstraintLayout, HistoryState> {

    public final List<Observable<Action>> events;
    public final Function1<HistoryState, Unit> renderer;
    public final BottomSheetBehavior<View> bottomSheetBehavior;

    public final HistoryAdapter adapter = new HistoryAdapter();

    public HistoryView(ViewGroup rootView, Store<HistoryState> interactor) {
        super(rootView, R.layout.history, interactor);

        // The container must sit directly in a CoordinatorLayout. Otherwise its layout params are
        // of another type, and construction fails with IllegalArgumentException.
        ViewGroup.LayoutParams bottomSheet = findView(R.id.history_bottomsheet_container).getLayoutParams();
        if (!(bottomSheet instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) bottomSheet).getBehavior();
        // A CoordinatorLayout child may carry any Behavior or none. A null behavior also fails
        // this instanceof check and throws.
        if (!(behavior instanceof BottomSheetBehavior<?>)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        BottomSheetBehavior<View> sheetBehavior = (BottomSheetBehavior<View>) behavior;
        bottomSheetBehavior = sheetBehavior;

        this.renderer = new Renderer();

        // Hiding the sheet dispatches a HideAction, which closes the history.
        Observable<Action> hideEvent = new BottomSheetStateObservable(bottomSheetBehavior).filter(HiddenStatePredicate.INSTANCE).map(HideMapper.INSTANCE);
        this.events = ViewUtilsKt.toObservableList(new Observable[]{hideEvent});
    }

    @Override
    public void setupViews() {
        RecyclerView recyclerView = (RecyclerView) findView(R.id.history_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        // Lays rows out from the bottom, so the last items of the list sit at the sheet's bottom
        // edge.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);

        // Start hidden, then expand on the next main-loop iteration.
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Posting runs the expand on a later main-loop turn, after the current setup completes, so
        // the sheet goes from hidden to expanded as a separate state change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                HistoryView.this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    @Override
    public List<Observable<Action>> getDispatchers() {
        return this.events;
    }

    @Override
    public Function1<HistoryState, Unit> getRenderer() {
        return this.renderer;
    }

    public static final class HiddenStatePredicate<T> implements Predicate<BottomSheetStateChangeEvent> {

        public static final HiddenStatePredicate INSTANCE = new HiddenStatePredicate();

        @Override
        public boolean test(BottomSheetStateChangeEvent event) {
            // Only a transition whose new state is STATE_HIDDEN passes. Dragging, collapsing and
            // expanding events are dropped.
            return event.newState == BottomSheetBehavior.STATE_HIDDEN;
        }
    }

    public static final class HideMapper<T, R> implements Function<BottomSheetStateChangeEvent, Action> {

        public static final HideMapper INSTANCE = new HideMapper();

        @Override
        public Action apply(BottomSheetStateChangeEvent event) {
            // The event's contents are ignored, and every hidden transition yields the same
            // HideAction singleton.
            return HideAction.INSTANCE;
        }
    }

    private final class Renderer extends Lambda<Unit> implements Function1<HistoryState, Unit> {

        Renderer() {
            super(1);
        }

        @Override
        public Unit invoke(HistoryState state) {
            // Presizes the list to the sentence count, or to 10 when the iterable is not a
            // Collection.
            List<HistoryAdapter.Item> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(state.sentences, 10));
            for (Sentence sentence : state.sentences) {
                items.add(new HistoryAdapter.Item(sentence.text, sentence.color));
            }
            // Assigns the new list before notifying so that the rebind sees it. Each render
            // refreshes every row.
            adapter.items = items;
            adapter.notifyDataSetChanged();
            return Unit.INSTANCE;
        }
    }
}
