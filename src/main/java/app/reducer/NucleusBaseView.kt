/*
 * Base view holder that binds a Store to a view. State emissions are rendered on the Android main
 * thread, and actions from the dispatcher streams are merged and passed through relay to the
 * store's actions(). Both subscriptions go into the caller's CompositeDisposable, so disposing it
 * stops them.
 */
package app.reducer

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import app.quality.rules.relay
import app.quality.rules.toObservableList
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

abstract class NucleusBaseView<in V, S : Any>(rootView: ViewGroup, @LayoutRes layoutId: Int, nucleusInteractor: Store<S>) : BaseViewHolder<V>(rootView, layoutId) where V : View {

    private val nucleusInteractor = nucleusInteractor

    init {
        javaClass.toString()
    }

    abstract val renderer: (S) -> Unit

    open val dispatchers: List<Observable<Action>> = toObservableList()

    final override fun startInteractions(disposables: CompositeDisposable) {
        val disposable = nucleusInteractor.state
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { renderer(it) }
        disposables.add(disposable)
        // With no dispatchers, the view only renders and sends no actions.
        if(dispatchers.isNotEmpty()){
            val disposable11 = Observable.mergeArray(*dispatchers.toTypedArray()).relay(nucleusInteractor.actions())
            disposables.add(disposable11)
        }

    }

}
