package app.support;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An easy way to create a Spannable text.
 * A span opened with {@link #openSpan(Object)} covers the text appended until it is closed
 * with {@link #closeSpan()}; {@link #build()} closes all spans that are still open.
 */
public class SpannableBuilder {
    /**
     * Records where a span began; the end is fixed when it is closed.
     */
    public final static class OpenSpan {
        public final int start;
        public final Object span;
        public OpenSpan(int start, Object span) {
            this.start = start;
            this.span = span;
        }
    }

    public final SpannableStringBuilder text = new SpannableStringBuilder();
    public final Deque<OpenSpan> spanStack = new ArrayDeque<>();

    public SpannableBuilder() { }

    /**
     * Null is ignored, leaving the text and open spans unchanged.
     */
    public SpannableBuilder append(String string) {
        if (string == null) {
            return this;
        }
        text.append(string);
        return this;
    }

    public CharSequence build() {
        // Closes innermost first, so nested spans end at the current length.
        while (!spanStack.isEmpty()) {
            closeSpan();
        }
        return text;
    }

    public SpannableBuilder closeSpan() {
        // Throws NoSuchElementException when no span is open.
        OpenSpan openSpan = spanStack.removeLast();
        // Text inserted at the start is included in the span, at the end excluded.
        text.setSpan(openSpan.span, openSpan.start, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableBuilder openSpan(Object span) {
        // The span starts at the current length, covering text appended afterwards.
        spanStack.addLast(new OpenSpan(text.length(), span));
        return this;
    }
}
