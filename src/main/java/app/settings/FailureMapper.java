package app.settings;

import l.a.a.e.f_2;

public final class FailureMapper<T, R> implements f_2 {
    public static final FailureMapper instance = new FailureMapper();

    @Override
    public final Object a(Object obj) {
        // Any error raised while loading becomes a failure action carrying that same throwable.
        Throwable it = (Throwable) obj;
        return new SettingsInteractorImpl.FetchFailure(it);
    }
}
