/*
 * Receives the display-name screen's result and applies it to the session. A non-empty name
 * becomes the current session's campaign, and a chosen language is posted to the current app
 * context's spoken-languages component. The screen then switches to its loading layout, and a
 * DisplayNameResultEvent carrying sessionConfig goes out on the Rtcc bus.
 */
package app.ui.displayname;

import android.text.TextUtils;
import android.view.View;

import app.call.AppContext;
import e.a.e.model.ConsentGroup;
import app.session.state.UsecaseBuilder;
import app.live.model.Language;

import com.lanmezo.universal.displayname.DisplayNameResultEvent;
import com.lanmezo.universal.ui.UniversalDisplayName;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import net.midanex.sdk.Rtcc;
import app.call.SpokenLanguagesProvider;

public class DisplayNameResultHandler implements UniversalDisplayName.Callback {

    public final UniversalLoadingActivity activity;
    public final ConsentGroup sessionConfig;

    public DisplayNameResultHandler(UniversalLoadingActivity activity, ConsentGroup sessionConfig) {
        this.activity = activity;
        this.sessionConfig = sessionConfig;
    }

    @Override
    public void onDisplayNameResult(String displayName, Language spokenLanguage) {
        // A null or empty name leaves the previous campaign unchanged.
        if (!TextUtils.isEmpty(displayName)) {
            UsecaseBuilder.current().state.campaign = displayName;
        }

        // The current AppContext must be a SpokenLanguagesProvider, or this cast throws
        // ClassCastException.
        if (spokenLanguage != null) {
            ((SpokenLanguagesProvider) AppContext.getCurrent()).spokenLanguages.getComponent().postMessage(spokenLanguage);
        }

        // Hides the display name view and shows the loading layout before the result is posted.
        activity.displayNameView.setVisibility(View.GONE);
        activity.loadingLayout.setVisibility(View.VISIBLE);

        ConsentGroup sessionConfig = this.sessionConfig;
        // The event is posted while holding the sessionConfig monitor, so other code locking that
        // object waits until post returns.
        synchronized (sessionConfig) {
            Rtcc.instance().bus().post(new DisplayNameResultEvent(sessionConfig));
        }
    }
}
