/*
 * Shows the details of one FCM RemoteMessage that arrives as the parcelable extra "extra.message",
 * as set by DebugProvider's notification intent. showMessageDetails reads the extra and builds
 * styled text. Header fields come first, then a blank line, then each data entry with its JSON
 * value pretty-printed when it parses. onCreate and onNewIntent both call it, so a reused instance
 * re-renders with the newest intent.
 */
package com.lanmezo.extras.debug;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import app.support.SpannableBuilder;

import io.xoi.visionlive.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessageActivity extends AppCompatActivity {

    public static final int FCM_FLAGS;

    static {
        FCM_FLAGS = 0;
    }

    /**
     * If the extra is missing, text stays null and the TextView is cleared.
     */
    public final void showMessageDetails() {
        TextView textView = findViewById(R.id.universal_extras_debug_fcm_message_value);
        RemoteMessage message = getIntent().getParcelableExtra("extra.message");
        CharSequence text = null;
        if (message != null) {
            SpannableBuilder builder = new SpannableBuilder();

            // The id, type, sender and recipient are each shown only when non-null. Each appears
            // as a bold label line, then the value, then a newline.
            String value = message.getMessageId();
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("MessageId:\n");
                builder.closeSpan();
                builder.append(value);
                builder.text.append('\n');
            }

            value = message.getMessageType();
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("MessageType:\n");
                builder.closeSpan();
                builder.append(value);
                builder.text.append('\n');
            }

            value = message.getFrom();
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("From:\n");
                builder.closeSpan();
                builder.append(value);
                builder.text.append('\n');
            }

            value = message.getTo();
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("To:\n");
                builder.closeSpan();
                builder.append(value);
                builder.text.append('\n');
            }

            // Sent time and TTL are always shown, as raw numbers: sent time is epoch milliseconds
            // and TTL is seconds.
            builder.openSpan(new StyleSpan(Typeface.BOLD));
            builder.append("SentTime:\n");
            builder.closeSpan();
            builder.append(String.valueOf(message.getSentTime()));
            builder.text.append('\n');

            builder.openSpan(new StyleSpan(Typeface.BOLD));
            builder.append("Ttl:\n");
            builder.closeSpan();
            int ttlValue = message.getTtl();
            builder.text.append(String.valueOf(ttlValue));
            builder.text.append('\n');
            // The second newline leaves a blank line between the header fields and the data
            // entries.
            builder.text.append('\n');

            Map<String, String> data = message.getData();
            for (String k : data.keySet()) {
                String v = data.get(k);
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append(k);
                builder.append(":\n");
                builder.closeSpan();
                try {
                    // Only JSON objects are reformatted, with an indent of 2. A plain string such
                    // as "hello", or an array such as "[1,2]", throws JSONException and is shown
                    // unchanged.
                    JSONObject json = new JSONObject(v);
                    v = json.toString(2);
                } catch (JSONException e) {
                    // Nothing to do
                }
                builder.append(v);
                builder.text.append('\n');
            }
            text = builder.build();
        }
        textView.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_extras_debug_activity_fcm_message);
        // When the activity is shown as a dialog, a tap outside it closes the activity.
        setFinishOnTouchOutside(true);
        showMessageDetails();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent is what makes showMessageDetails read the new message rather
        // than the one from onCreate.
        setIntent(intent);
        showMessageDetails();
    }

}
