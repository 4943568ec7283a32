/*
 * RecyclerView adapter that shows history sentences as a list of text rows, each drawn in its own
 * color. The view replaces items wholesale and then notifies the adapter. Binding reads the item
 * at the row's position and sets its text and color on the holder's TextView. The same holder is
 * created regardless of viewType.
 */
package app.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.live.model.Settings;

import io.xoi.visionlive.R;

import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptyList;

public final class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * Starts as the empty list, so the count is zero before the first render. The renderer assigns
     * a new list rather than mutating this one.
     */
    public List<Item> items = EmptyList.INSTANCE;

    public static final class Item {
        public final String text;
        public final Settings.Enabled.Color color;

        public Item(String text, Settings.Enabled.Color color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public int hashCode() {
            String text = this.text;
            // Hash is 31 times the text hash plus the color's value, with a null field counting as
            // zero. For example, null text and a null color give 0.
            int result = 31 * (text != null ? text.hashCode() : 0);
            Settings.Enabled.Color color = this.color;
            return result + (color != null ? color.value : 0);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof Item && Objects.equals(this.text, ((Item) o).text) && Objects.equals(this.color, ((Item) o).color));
        }

        @Override
        public String toString() {
            return new StringBuilder("Item(text=").append(this.text).append(", color=").append(this.color).append(")").toString();
        }
    }

    public static final class SentenceViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public SentenceViewHolder(ViewGroup parent) {
            // Inflates without attaching to the parent, since RecyclerView attaches holder views
            // itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sentence_item, parent, false));
            View findViewById = this.itemView.findViewById(R.id.sentence);
            this.textView = (TextView) findViewById;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SentenceViewHolder sentenceHoler = (SentenceViewHolder) holder;

        Item item = this.items.get(position);
        sentenceHoler.textView.setText(item.text);
        // The color's value field is passed directly as the text color int.
        sentenceHoler.textView.setTextColor(item.color.value);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SentenceViewHolder(parent);
    }
}
