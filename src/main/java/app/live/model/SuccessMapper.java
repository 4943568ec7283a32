package app.live.model;

import java.util.List;

import l.a.a.e.f_2;

/**
 * Wraps the fetched list, which may be empty, in a LanguagesFetched result.
 */
public final class SuccessMapper<T, R> implements f_2<T, R> {
    public static final SuccessMapper INSTANCE = new SuccessMapper();

    public SuccessMapper() {
    }

    @Override
    public final R a(T t) {
        List it = (List)t;
        return (R)new FetchLanguagesResult.LanguagesFetched(it);
    }
}
