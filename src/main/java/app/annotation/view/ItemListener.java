package app.annotation.view;

import app.settings.Setting;

import com.caverock.androidsvg.SVGParseException;

/**
 * Callback for a selected setting; may propagate SVGParseException to the caller.
 */
public interface ItemListener {
    void onItem(Setting item) throws SVGParseException;
}
