/*
 * A stateless RxJava Function, shared through IS_LOADING, that maps a TranscriptState to its
 * displaySettings.show value.
 */
package app.room;

import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class LoadingFlagFunction<T, R> implements Function {
    public static final LoadingFlagFunction IS_LOADING;

    static {
        IS_LOADING = new LoadingFlagFunction<>();
    }

    @Override
    public final Object apply(Object obj) {
        return ((TranscriptState) obj).displaySettings.show;
    }
}
