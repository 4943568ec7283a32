/*
 * RxJava helpers over Observable. relay subscribes a target observer through separate consumer
 * objects for values, errors and completion. filterIfPresent turns a stream of Optional into a
 * stream of present values. toObservableList packs observables into a list.
 */
package app.quality.rules

import app.optional.NoOpRunnable
import app.optional.NonNullPredicate
import app.optional.ObserverConsumer
import app.optional.Optional
import app.optional.ThrowableSink
import app.optional.Unwrap
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Forwards every value of this stream to [target] until the returned disposable is disposed.
 */
fun <T : Any> Observable<T>.relay(target: Observer<in T>): Disposable =
    subscribe(ObserverConsumer<T>(target), ThrowableSink.INSTANCE, NoOpRunnable.INSTANCE)

/**
 * Drops the empty optionals and emits the values of the others.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Observable<Optional<T>>.filterIfPresent(): Observable<T> =
    filter(NonNullPredicate.INSTANCE).map(Unwrap.INSTANCE) as Observable<T>

/**
 * listOf on the spread vararg gives a read-only list in argument order.
 */
fun <T : Any> toObservableList(vararg observables: Observable<T>): List<Observable<T>> = listOf(*observables)
