/*
 * Supplies the Android main-thread scheduler through an injection Provider, so each get returns
 * AndroidSchedulers.mainThread() for work that must reach the UI.
 */
package app.call;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class MainSchedulerProvider implements Provider<Scheduler> {
    public final ContextHolder contextHolder;

    public MainSchedulerProvider(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public Scheduler get() {
        return AndroidSchedulers.mainThread();
    }
}
