package app.annotation.view;

import app.annotation3.Color2;

import com.caverock.androidsvg.SVGParseException;

/**
 * Callback for a chosen colour; implementations may throw SVGParseException to the caller.
 */
public interface CommandListener {
    void onCommand(Color2 color) throws SVGParseException;
}
