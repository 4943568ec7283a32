/*
 * Declares the room screen contract together with small value types that are passed around the
 * room's dependency graph. Each value class wraps one field and bases equality, hash code and
 * string form on it, so values compare by content and serve as distinct typed inputs; the three
 * callback classes do the same around a no-argument Kotlin function. The interface methods create
 * coordinators for three views in a given view group, expose language, live and host status,
 * stream muted and hand-raised flags, and post, bind or clear messages.
 */
package app.room;

import android.view.ViewGroup;

import app.coordinator.Coordinator;
import app.live.model.Language;
import app.live.model.Settings;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public interface RoomView {

    /**
     * Participant role. RoomComponent takes one as an input when deriving its settings.
     */
    enum Role {
        Host(), Guest(), Attendee()
    }

  /**
   * Typed int wrapper. Equality and hash use only the int, so Pid(3) equals any other Pid(3) and
   * its hash code is 3.
   */
  final class Pid {

    public final int value;


    public Pid(int value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // instanceof is false for null, so equals(null) returns false without a separate check.
      if (o instanceof RoomView.Pid) {
        final Pid other = (Pid) o;
        return value == other.value;
      } else {
        return false;
      }
    }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public java.lang.String toString() {
            return "Pid(value=" + value + ")";
        }

    }

  final class LiveTranslationLanguagesUrl {

    public final String url;


    public LiveTranslationLanguagesUrl(String url) {
      this.url = url;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o instanceof RoomView.LiveTranslationLanguagesUrl) {
        final LiveTranslationLanguagesUrl other = (LiveTranslationLanguagesUrl) o;
        // Intrinsics.areEqual is null-safe: two wrappers holding null are equal, and null never
        // equals a non-null url.
        return Intrinsics.areEqual(url, other.url);
      } else {
        return false;
      }
    }

        @Override
        public int hashCode() {
          // A null url hashes to 0, which keeps the hash consistent with equals treating two nulls
          // as equal.
          return url != null ? url.hashCode() : 0;
        }

        @Override
        public java.lang.String toString() {
          return "LiveTranslationLanguagesUrl(url=" + url + ")";
        }


    }

   /**
    * String wrapper compared by content in the same null-safe way as the URL wrapper.
    */
   final class LocaleLanguage {

    public final String value;


    public LocaleLanguage(String value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o instanceof RoomView.LocaleLanguage) {
        final LocaleLanguage other = (LocaleLanguage) o;
          return Intrinsics.areEqual(value, other.value);
      } else {
        return false;
      }
    }

        @Override
        public int hashCode() {
          return value != null ? value.hashCode() : 0;
        }

        @Override
        public java.lang.String toString() {
          return "LocaleLanguage(value=" + value + ")";
        }
    }




    /**
     * Text paired with a Pid in bindProcess, compared by content.
     */
    final class Message {

    public final String value;


    public Message(String value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o instanceof Message) {
        final Message other = (Message) o;
          return Intrinsics.areEqual(value, other.value);
      } else {
        return false;
      }
    }

        @Override
        public int hashCode() {
          return value != null ? value.hashCode() : 0;
        }

        @Override
        public java.lang.String toString() {
          return "Message(value=" + value + ")";
        }

    }

  /**
   * Wraps the callback that closes the settings panel. Equality delegates to the wrapped
   * function's own equals.
   */
  final  class CloseSettings {

      public final Function0<Unit> lambda;

      public CloseSettings(Function0<Unit> lambda) {
          this.lambda = lambda;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CloseSettings) {
          final CloseSettings other = (CloseSettings) o;
          return Intrinsics.areEqual(lambda, other.lambda);

        } else {
          return false;
        }
      }

      @Override
      public int hashCode() {
        return lambda != null ? lambda.hashCode() : 0;
      }

      @Override
      public java.lang.String toString() {
        return "CloseSettings(lambda=" + lambda + ")";
      }


  }


  /**
   * Wraps the callback that opens history from the settings panel, with the same delegated
   * equality.
   */
  final  class OpenHistory {

      public final Function0<Unit> lambda;

      public OpenHistory(Function0<Unit> lambda) {
          this.lambda = lambda;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof OpenHistory) {
          final OpenHistory other = (OpenHistory) o;
          return Intrinsics.areEqual(lambda, other.lambda);

        } else {
          return false;
        }
      }

      @Override
      public int hashCode() {
        return lambda != null ? lambda.hashCode() : 0;
      }

      @Override
      public java.lang.String toString() {
        return "OpenHistory(lambda=" + lambda + ")";
      }


    }


  /**
   * Wraps the callback that dismisses the history panel, with the same delegated equality.
   */
  final  class CloseHistory {

      public final Function0<Unit> lambda;

      public CloseHistory(Function0<Unit> lambda) {
          this.lambda = lambda;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CloseHistory) {
          final CloseHistory other = (CloseHistory) o;
          return Intrinsics.areEqual(lambda, other.lambda);

        } else {
          return false;
        }
      }

      @Override
      public int hashCode() {
        return lambda != null ? lambda.hashCode() : 0;
      }

      @Override
      public java.lang.String toString() {
        return "CloseHistory(lambda=" + lambda + ")";
      }

    }



    /**
     * Takes the same view group and two callbacks that the settings panel builder holds.
     */
    Coordinator<?> createLayoutView(ViewGroup viewGroup, CloseSettings closeSettings, OpenHistory openHistory);

    /**
     * Takes the same view group and close callback that the history builder holds.
     */
    Coordinator<?> createPanelView(ViewGroup viewGroup, CloseHistory closeHistory);

    /**
     * Needs only a view group; no callbacks are passed in.
     */
    Coordinator<?> createOverlayView(ViewGroup viewGroup);

    Language getSession();

    Settings.Enabled.LanguageISO6391 getLanguage();

   List<Language> getMessages();

  boolean isLive();

  String getLiveUrl();

    boolean isHost();

    void postMessage(Language lang);

  /**
   * Streams muted values over time instead of returning a single snapshot, as the hand-raised
   * method below does too.
   */
  Observable<Boolean> observeMuted();

  Observable<Boolean> observeHandRaised();

    /**
     * Binds message text to a process id, using the two value types declared above.
     */
    void bindProcess(Message text, Pid pid);

    void clear();

    }
