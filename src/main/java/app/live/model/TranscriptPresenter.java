/*
 * Store for the live transcript. View calls and lifecycle hooks become actions pushed onto
 * viewActions, and the reducer built in the constructor maps each action type to a new
 * TranscriptState, optionally paired with an effect. Incoming messages become colored sentences
 * added to both the live list and history, and each one starts a SentenceTimer whose timeout
 * action later drops the sentence from the live list only. EmptyAction starts a language fetch
 * through the given LanguageSource, while LanguagesFetched and LanguagesFetchFailed fill the
 * languages list. Start and stop toggle the display flag, which begins false.
 */
package app.live.model;

import android.graphics.Color;
import app.room.RoomView;
import app.reducer.Action;
import app.reducer.BaseStore;
import app.reducer.EffectSource;
import app.reducer.ReducerBuilder;
import app.reducer.ReducerWrapper;
import io.reactivex.rxjava3.core.Observable;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import java.util.List;
import java.util.Objects;

public final class TranscriptPresenter extends BaseStore<TranscriptState> implements Lifecycle, FontSizeControls {
  @Override
  public void setFontSizeSmall() {
    // Each size setter only enqueues an action; state changes when FontSizeReducer handles it.
    viewActions.onNext(new TranscriptPresenter.SetFontSizeAction(Settings.Enabled.FontSize.Small));
  }

  @Override
  public void setFontSizeMedium() {
    viewActions.onNext(new TranscriptPresenter.SetFontSizeAction(Settings.Enabled.FontSize.Medium));
  }

  @Override
  public void setFontSizeLarge() {
    viewActions.onNext(new TranscriptPresenter.SetFontSizeAction(Settings.Enabled.FontSize.Large));
  }

  /**
   * Built once in the constructor and returned unchanged by createReducer; it captures settings
   * and repository.
   */
  public final Function1<ReducerBuilder<TranscriptState>, Unit> reducer;

  @Override
  public Function1<ReducerBuilder<TranscriptState>, Unit> createReducer() {
    return this.reducer;
  }

  public TranscriptPresenter(final Settings.Enabled settings, final LanguageSource repository) {
    // Initial state has empty history, live messages and languages, and a false display flag. Font
    // size and transcript history come from settings, and the third display slot stays null until
    // a language is selected.
    super(Observable.just(new TranscriptState(CollectionsKt.emptyList(), CollectionsKt.emptyList(), new LiveTranslationDisplaySettings(false, settings.fontSize, null, settings.transcriptHistory), CollectionsKt.emptyList())));
    this.reducer = new Function1<ReducerBuilder<TranscriptState>, Unit>() {
      @Override
      public Unit invoke(ReducerBuilder<TranscriptState> builder) {
        // This handler returns both a new state and an effect, so it uses register rather than
        // reduceState.
        KClass<NewMessageAction> messageType = Reflection.getOrCreateKotlinClass(NewMessageAction.class);
        Function2<TranscriptState, NewMessageAction, Pair<? extends TranscriptState, ? extends EffectSource>> reduce = new Function2<TranscriptState, NewMessageAction, Pair<? extends TranscriptState, ? extends EffectSource>>() {
          @Override
          public Pair<TranscriptState, EffectSource> invoke(TranscriptState state, NewMessageAction it) {
            final RoomView.Message message = it.message;
            final RoomView.Pid pid = it.pid;
            // Worked example: with three colors, pid 7 gives index 7 % 3 = 1, the second color,
            // and pid 3 gives the first color again.
            final List<Settings.Enabled.Color> colors = settings.colors;
            // Colors cycle by id; yellow is used when none are configured.
            final Sentence sentence = new Sentence(message.value, colors.size() != 0 ? colors.get(pid.value % colors.size()) : new Settings.Enabled.Color(Color.parseColor("#FFFF00")));
            // Copies leave the previous state's lists unmodified; the same Sentence object goes
            // into both lists.
            final List<Sentence> liveMessages = CollectionsKt.toMutableList(state.liveMessages);
            liveMessages.add(sentence);
            final List<Sentence> history = CollectionsKt.toMutableList(state.history);
            history.add(sentence);

            // Mask 12 = 4+8 keeps display settings and languages and takes the new history and
            // live list. The SentenceTimer later yields a SentenceTimedOutAction for this
            // sentence.
            return new Pair<TranscriptState, EffectSource>(TranscriptState.copy(state, history, liveMessages, null, null, 12), new SentenceTimer(sentence, settings.sentenceTimeOut));
          }
        };
        builder.register(messageType, reduce);

        // State-only handlers: each maps its action to a new state with no effect.
        builder.reduceState(Reflection.getOrCreateKotlinClass(SetFontSizeAction.class), FontSizeReducer.INSTANCE);

        builder.reduceState(Reflection.getOrCreateKotlinClass(SelectLanguageAction.class), SentenceTimeOutReducer.INSTANCE);

        // Paired with the timer above: removes the sentence from live messages while history keeps
        // it.
        builder.reduceState(Reflection.getOrCreateKotlinClass(SentenceTimedOutAction.class), SentenceRemoveReducer.INSTANCE);

        builder.reduceState(Reflection.getOrCreateKotlinClass(StartAction.class), EnableReducer.INSTANCE);

        builder.reduceState(Reflection.getOrCreateKotlinClass(StopAction.class), DisableReducer.INSTANCE);

        KClass<EmptyAction> command = Reflection.getOrCreateKotlinClass(EmptyAction.class);
        // Effect-only handler: it ignores state and returns a fetch from repository, passed
        // through ReducerWrapper to register.
        final Function2<TranscriptState, EmptyAction, EffectSource> reduceCommand = new Function2<TranscriptState, EmptyAction, EffectSource>() {
          @Override
          public EffectSource invoke(TranscriptState state, EmptyAction it) {
            // A new FetchLanguagesUseCase is created for every EmptyAction.
            return new FetchLanguagesUseCase(repository);
          }
        };
        builder.register(command, new ReducerWrapper(reduceCommand));

        // Success stores the fetched list; failure falls back to SupportedLanguages.LANGUAGES.
        builder.reduceState(Reflection.getOrCreateKotlinClass(LanguagesFetched.class), LanguagesLoadedReducer.INSTANCE);

        builder.reduceState(Reflection.getOrCreateKotlinClass(LanguagesFetchFailed.class), LanguagesFailedReducer.INSTANCE);

        return Unit.INSTANCE;
      }
    };
  }

  @Override
  public void start() {
    // Enqueues the shared StartAction; EnableReducer then sets the display flag true.
    viewActions.onNext(StartAction.INSTANCE);
  }

  @Override
  public void stop() {
    // StopAction makes DisableReducer set the flag false; live messages and history stay.
    viewActions.onNext(StopAction.INSTANCE);
  }

  /**
   * Stateless singleton with identity equality, so every start request is the same object.
   */
  public static final class StartAction implements Action {
    public static final StartAction INSTANCE;

    static {
      INSTANCE = new StartAction();
    }
  }

  public static final class StopAction implements Action {
    public static final StopAction INSTANCE;

    static {
      INSTANCE = new StopAction();
    }
  }

  /**
   * Carries the requested size; equality is by enum constant.
   */
  public static final class SetFontSizeAction implements Action {
    public final Settings.Enabled.FontSize fontSize;

    public SetFontSizeAction(final Settings.Enabled.FontSize fontSize) {
      this.fontSize = fontSize;
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof SetFontSizeAction) {
          SetFontSizeAction that = (SetFontSizeAction)other;
          if (Objects.equals(this.fontSize, that.fontSize)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      Settings.Enabled.FontSize fontSize = this.fontSize;
      return fontSize != null ? fontSize.hashCode() : 0;
    }

    @Override
    public String toString() {
      // Prints with the label SetFontSize rather than the class name.
      return new StringBuilder("SetFontSize(fontSize=").append(this.fontSize).append(")").toString();
    }
  }

  /**
   * Carries the fetched languages; equality compares the lists element-wise.
   */
  public static final class LanguagesFetched implements Action {
    public final List<Language> languages;

    public LanguagesFetched(final List<Language> languages) {
      this.languages = languages;
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof LanguagesFetched) {
          LanguagesFetched that = (LanguagesFetched)other;
          if (Objects.equals(this.languages, that.languages)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      List languages = this.languages;
      return languages != null ? languages.hashCode() : 0;
    }

    @Override
    public String toString() {
      // Prints with the label FetchLanguagesSuccess.
      return new StringBuilder("FetchLanguagesSuccess(languages=").append(this.languages).append(")").toString();
    }
  }

  /**
   * Carries the fetch error; LanguagesFailedReducer ignores it and uses the fixed list.
   */
  public static final class LanguagesFetchFailed implements Action {
    public final Throwable throwable;

    public LanguagesFetchFailed(final Throwable throwable) {
      this.throwable = throwable;
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof LanguagesFetchFailed) {
          LanguagesFetchFailed that = (LanguagesFetchFailed)other;
          // Relies on the throwable's own equals, which for Throwable is identity unless a
          // subclass overrides it.
          if (Objects.equals(this.throwable, that.throwable)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      Throwable throwable = this.throwable;
      return throwable != null ? throwable.hashCode() : 0;
    }

    @Override
    public String toString() {
      return new StringBuilder("FetchLanguagesFailure(throwable=").append(this.throwable).append(")").toString();
    }
  }
}
