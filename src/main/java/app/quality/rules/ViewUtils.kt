package app.quality.rules

import app.optional.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Forwards every value of this stream to [target] until the returned disposable is disposed.
 */
fun <T : Any> Observable<T>.relay(target: Observer<in T>): Disposable = subscribe { target.onNext(it) }

/**
 * Drops the empty optionals and emits the values of the others.
 */
fun <T : Any> Observable<Optional<T>>.filterIfPresent(): Observable<T> = filter { it.value != null }.map { it.value!! }

fun <T : Any> toObservableList(vararg observables: Observable<T>): List<Observable<T>> = listOf(*observables)
