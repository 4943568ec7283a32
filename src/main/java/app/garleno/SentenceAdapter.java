/*
 * RecyclerView adapter that shows one styled TextView row per Item. GarleNoView's renderer
 * replaces the public items list and then notifies the adapter. onCreateViewHolder inflates
 * sentence_item rows, and SentenceHolder caches their sentence TextView. onBindViewHolder copies
 * the text, color and font size from the item at that position.
 */
package app.garleno;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import e.b.a.util.StringUtils;
import app.live.model.Settings;

import io.xoi.visionlive.R;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class SentenceAdapter extends RecyclerView.Adapter<SentenceAdapter.SentenceHolder> {

  /**
   * Display-ready copy of a LiveSentence with value equality. Color and font size must be non-null
   * by bind time, because onBindViewHolder reads their fields directly.
   */
  public static final class Item {

    public final String text;
    public final Settings.Enabled.Color color;
    public final Settings.Enabled.FontSize fontSize;

    public Item(String text, Settings.Enabled.Color color, Settings.Enabled.FontSize fontSize) {
      this.text = text;
      this.color = color;
      this.fontSize = fontSize;
    }

    @Override
    public int hashCode() {
      String str = text;
      int i = (str != null ? str.hashCode() : 0) * 31;
      Settings.Enabled.Color color = this.color;
      // Uses the same scheme as LiveSentence: (31 * hash(text) + color.value) * 31 +
      // hash(fontSize).
      int hashCode = (i + (color != null ? color.value : 0)) * 31;
      Settings.Enabled.FontSize fontSize = this.fontSize;
      int hashCode2 = hashCode + (fontSize != null ? fontSize.hashCode() : 0);
      return hashCode2;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj instanceof Item) {
        Item other = (Item) obj;
        return Intrinsics.areEqual(this.text, other.text) && Intrinsics.areEqual(this.color, other.color)
            && Intrinsics.areEqual(this.fontSize, other.fontSize);
      }

      return false;
    }

    @Override
    public String toString() {
      StringBuilder m = StringUtils.newBuilder("Item(text=");
      m.append(this.text);
      m.append(", color=");
      m.append(this.color);
      m.append(", fontSize=");
      m.append(this.fontSize);
      m.append(")");
      return m.toString();
    }
  }

  /**
   * Starts as an empty list, so getItemCount returns 0 before the first render. Whoever replaces
   * the list must then call a notify method.
   */
  public List<Item> items = EmptyList.INSTANCE;

  @Override
  public final SentenceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.sentence_item, parent, false);
    return new SentenceHolder(view);
  }

  @Override
  public void onBindViewHolder(SentenceHolder holder, int position) {
    Item item = items.get(position);
    holder.sentenceView.setText(item.text);
    // setTextColor takes the color value as a packed color int, and setTextSize reads size in
    // scaled pixels.
    holder.sentenceView.setTextColor(item.color.value);
    holder.sentenceView.setTextSize(item.fontSize.size);
  }

  @Override
  public final int getItemCount() {
    return items.size();
  }

  public static final class SentenceHolder extends RecyclerView.ViewHolder {

    public final TextView sentenceView;

    public SentenceHolder(View v) {
      super(v);
      // Looks up the TextView once per holder, so binding does not repeat findViewById calls.
      View findViewById = v.findViewById(R.id.sentence);
      sentenceView = (TextView) findViewById;
    }
  }
}
