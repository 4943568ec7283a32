package app.settings;

import app.annotation2.AnnotationProvider;
import app.reducer.Action;
import app.reducer.EffectSource;

import java.util.Objects;

import l.a.a.b.g;
import l.a.a.b.h;
import l.a.a.f.e.d.e_2;
import l.a.a.f.e.d.f_2;

public final class FetchSettings implements EffectSource {
    public final AnnotationProvider repository;

    public FetchSettings(AnnotationProvider repository) {
        this.repository = repository;
    }

    // Maps the loaded settings to a success action and any error to a failure action.
    @Override
    public h<Action> effect() {
        // The stream from the repository is shifted onto this scheduler before mapping, so the
        // load does not run on the subscriber's thread.
        h settings = repository.loadAnnotations();
        g scheduler = l.a.a.k.a.b_4;
        Objects.requireNonNull(scheduler, "scheduler is null");
        h mapped = new f_2<>(settings, scheduler).d(SuccessMapper.instance);
        // Errors become a FetchFailure action rather than ending the stream with an error.
        e_2 result = new e_2<>(mapped, FailureMapper.instance, null);
        return result;
    }
}
