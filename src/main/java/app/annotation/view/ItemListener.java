package app.annotation.view;

import app.external.api.ApiException;
import app.settings.Setting;

/**
 * Callback for a selected setting; may propagate ApiException to the caller.
 */
public interface ItemListener {
    void onItem(Setting item) throws ApiException;
}
