/*
 * Supplies RxJava's shared I/O scheduler through an injection Provider, so each get returns
 * Schedulers.io() and callers need not name it.
 */
package app.call;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import javax.inject.Provider;

public final class IoSchedulerProvider implements Provider<Scheduler> {
    public final ContextHolder contextHolder;

    public IoSchedulerProvider(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public Scheduler get() {
        return Schedulers.io();
    }
}
