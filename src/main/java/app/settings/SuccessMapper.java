package app.settings;

import java.util.List;

import l.a.a.e.f_2;

public final class SuccessMapper<T, R> implements f_2 {
    public static final SuccessMapper instance = new SuccessMapper();

    @Override
    public final Object a(Object obj) {
        // The repository is expected to emit a list of Setting entries, which becomes the Ready
        // state's payload.
        List it = (List) obj;
        return new SettingsInteractorImpl.FetchSuccess(it);
    }
}
