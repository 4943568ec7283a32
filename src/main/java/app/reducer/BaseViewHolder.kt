/*
 * Base for a view holder bound to one parent. The layout is inflated at construction without being
 * attached. attach adds it, lets the subclass set up its views and subscribe into a shared
 * CompositeDisposable. detach clears those subscriptions and removes the layout. The started flag
 * allows attach again only after detach.
 */
package app.reducer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Holds a layout inflated into [rootView] at construction, so subclasses can look up their views
 * in their own constructors. [attach] shows it and starts its interactions; [detach] stops them
 * and takes the layout off again.
 */
abstract class BaseViewHolder<in V : View>(private val rootView: ViewGroup, @LayoutRes layoutId: Int) {

    /**
     * With attachToRoot false, the parent is used to build the layout params, but the view is
     * added only by attach.
     */
    val containerView: View = LayoutInflater.from(rootView.context).inflate(layoutId, rootView, false)

    private val disposables = CompositeDisposable()

    private var started = false

    fun findView(@IdRes id: Int): View? = containerView.findViewById(id)

    open fun setupViews() {
    }

    abstract fun startInteractions(disposables: CompositeDisposable)

    fun attach() {
        // A second attach without detach throws, so the view is never added twice and interactions
        // never start twice.
        if (started) {
            throw StartAlreadyCalledException()
        }
        started = true
        rootView.addView(containerView)
        setupViews()
        startInteractions(disposables)
    }

    fun detach() {
        // clear rather than dispose keeps the CompositeDisposable usable for the next attach.
        disposables.clear()
        rootView.removeView(containerView)
        started = false
    }
}
