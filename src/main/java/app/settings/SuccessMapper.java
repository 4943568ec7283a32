/*
 * Wraps a loaded settings list in a FetchSuccess action; FetchSettings applies it to each
 * successful load.
 */
package app.settings;

import java.util.List;

import io.reactivex.rxjava3.functions.Function;

public final class SuccessMapper<T, R> implements Function {
    public static final SuccessMapper instance = new SuccessMapper();

    @Override
    public final Object apply(Object obj) {
        List it = (List) obj;
        return new SettingsInteractorImpl.FetchSuccess(it);
    }
}
