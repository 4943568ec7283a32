/*
 * Validates an EditText's contents as a base URL after every edit and shows an inline error on the
 * field when the text fails. An empty field clears any error.
 */
package app.diagnostics;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;

public class UrlTextWatcher implements TextWatcher {
    public final EditText editText;


    public UrlTextWatcher(EditText editText) {
        this.editText = editText;
    }


    @Override
    public void afterTextChanged(Editable s) {
        String url = s.toString();
        if (!TextUtils.isEmpty(url)) {
            try {
                // The text must parse as a URL whose path ends in '/'.
                Objects.requireNonNull(url, "baseUrl == null");
                // HttpUrl.get throws IllegalArgumentException for text that is not a well-formed
                // http or https URL, and that message becomes the field error.
                HttpUrl baseUrl = HttpUrl.get(url);
                List<String> pathSegments = baseUrl.pathSegments();
                if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                    throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
                }
                // Valid input removes any earlier error shown on the field.
                editText.setError(null);
            } catch (Exception e) {
                editText.setError(e.getMessage());
                e.printStackTrace();
            }
        } else {
            editText.setError(null);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
