/*
 * An action that carries a Sentence, required at construction. Its equality and hash depend only
 * on that sentence.
 */
package app.live.model;

import app.reducer.Action;

import kotlin.jvm.internal.Intrinsics;

public final class SentenceTimedOutAction implements Action {
    public final Sentence sentence;

    public SentenceTimedOutAction(Sentence sentence) {
        Intrinsics.checkNotNullParameter(sentence, "sentence");
        this.sentence = sentence;
    }

    @Override
    public boolean equals(Object $receiver) {
        if (this != $receiver) {
            if ($receiver instanceof SentenceTimedOutAction) {
                // Another SentenceTimedOutAction is equal when Intrinsics.areEqual finds the two
                // sentences equal, which relies on Sentence's equals.
                return Intrinsics.areEqual(this.sentence, ((SentenceTimedOutAction) $receiver).sentence);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Sentence sentence = this.sentence;
        return sentence != null ? sentence.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SentenceTimedOut(sentence=" + this.sentence + ")";
    }
}
