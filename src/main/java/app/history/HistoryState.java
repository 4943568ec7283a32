/*
 * Immutable holder for the sentence list shown in history. Equality and hash depend only on that
 * list, compared with Objects.equals, so two states with equal lists count as the same. A null
 * list hashes to 0.
 */
package app.history;

import app.live.model.Sentence;

import java.util.List;
import java.util.Objects;

public final class HistoryState {

    public final List<Sentence> sentences;

    public HistoryState(List<Sentence> sentences) {
        this.sentences = sentences;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof HistoryState && Objects.equals(this.sentences, ((HistoryState) o).sentences));
    }

    @Override
    public int hashCode() {
        List<Sentence> sentences = this.sentences;
        return sentences != null ? sentences.hashCode() : 0;
    }

    @Override
    public String toString() {
        return new StringBuilder("State(sentences=")
                .append(this.sentences)
                .append(")")
                .toString();
    }
}
