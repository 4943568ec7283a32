package com.lanmezo.extras.debug;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import app.support.SpannableBuilder;

import e.b.a.util.StringUtils;

import io.xoi.visionlive.R;

import j.b.c.l_2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessageActivity extends l_2 {

    public static final int FCM_FLAGS;

    static {
        FCM_FLAGS = 0;
    }

    public final void showMessageDetails() {
        TextView textView = findViewById(R.id.universal_extras_debug_fcm_message_value);
        RemoteMessage message = getIntent().getParcelableExtra("extra.message");
        CharSequence text = null;
        if (message != null) {
            SpannableBuilder builder = new SpannableBuilder();

            String value = message.q0();
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("MessageId:\n");
                builder.closeSpan();
                builder.append(value);
                builder.buffer.append('\n');
            }

            value = message.n.getString("message_type");
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("MessageType:\n");
                builder.closeSpan();
                builder.append(value);
                builder.buffer.append('\n');
            }

            value = message.n.getString("from");
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("From:\n");
                builder.closeSpan();
                builder.append(value);
                builder.buffer.append('\n');
            }

            value = message.n.getString("google.to");
            if (value != null) {
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append("To:\n");
                builder.closeSpan();
                builder.append(value);
                builder.buffer.append('\n');
            }

            builder.openSpan(new StyleSpan(Typeface.BOLD));
            builder.append("SentTime:\n");
            builder.closeSpan();
            builder.append(String.valueOf(message.r0()));
            builder.buffer.append('\n');

            builder.openSpan(new StyleSpan(Typeface.BOLD));
            builder.append("Ttl:\n");
            builder.closeSpan();
            Object ttl = message.n.get("google.ttl");
            int ttlValue;
            if (ttl instanceof Integer) {
                ttlValue = (Integer) ttl;
            } else if (ttl instanceof String) {
                try {
                    ttlValue = Integer.parseInt((String) ttl);
                } catch (NumberFormatException e) {
                    String invalid = String.valueOf(ttl);
                    StringUtils.logConcat(invalid.length() + 13, "Invalid TTL: ", invalid, "FirebaseMessaging");
                    ttlValue = 0;
                }
            } else {
                ttlValue = 0;
            }
            builder.buffer.append(String.valueOf(ttlValue));
            builder.buffer.append('\n');
            builder.buffer.append('\n');

            Map<String, String> data = message.p();
            for (String k : data.keySet()) {
                String v = data.get(k);
                builder.openSpan(new StyleSpan(Typeface.BOLD));
                builder.append(k);
                builder.append(":\n");
                builder.closeSpan();
                try {
                    JSONObject json = new JSONObject(v);
                    v = json.toString(2);
                } catch (JSONException e) {
                    // Nothing to do
                }
                builder.append(v);
                builder.buffer.append('\n');
            }
            text = builder.build();
        }
        textView.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_extras_debug_activity_fcm_message);
        setFinishOnTouchOutside(true);
        showMessageDetails();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessageDetails();
    }

}
