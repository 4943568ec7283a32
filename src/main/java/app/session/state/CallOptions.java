/*
 * Plain mutable holder for per-call UI and media settings, created empty and filled by callers. In
 * the shown code only `UsecaseBuilder.buildOptions` writes to it, setting just `autoStart`. Every
 * other field keeps its Java default until some other code assigns it.
 */
package app.session.state;

import android.location.Location;
import android.net.Uri;

import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.internal.proposition.Proposition;

import app.call.sharing.ShareType;

public class CallOptions {
    public Proposition proposition;
    /**
     * Stays true unless `UsecaseBuilder.buildOptions` turns it off for a guest.
     */
    public boolean autoStart = true;

    public boolean videoEnabled;
    public boolean microphoneEnabled;
    public boolean localVideoEnabled;

    public boolean hideBars;
    public boolean hideChat;
    public boolean savePictures;
    public ShareType layout;
    public boolean fullscreen;

    public String title;

    public Uri imageUri;
    public Attachment attachment;
    public Location location;

    public boolean multiparty;
    public boolean sharing;

    public ArConfig arConfig;

    /**
     * Attached file as a URI, its size and a cached flag. It is held by `CallOptions.attachment`,
     * which is null until assigned.
     */
    public static class Attachment {
        public Uri uri;
        public int size;
        public boolean cached;
    }
}
