/*
 * A stateless RxJava Function, shared through HAS_ITEMS, that maps a TranscriptState to true when
 * its languages list is non-empty; other input types fail with ClassCastException.
 */
package app.room;

import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class ItemsNotEmptyFunction<T, R> implements Function {
    public static final ItemsNotEmptyFunction HAS_ITEMS;

    static {
        HAS_ITEMS = new ItemsNotEmptyFunction<>();
    }

    @Override
    public final Object apply(Object obj) {
        obj = ((TranscriptState) obj).languages;
        boolean hasItems = !((List) obj).isEmpty();
        return hasItems ? Boolean.TRUE : Boolean.FALSE;
    }
}
