/*
 * Callback interface handing one set of text parameters to its implementer.
 */
package app.annotation.view;

import app.annotation3.TextParameters;

public interface TextListener {
    void onText(TextParameters text);
}
