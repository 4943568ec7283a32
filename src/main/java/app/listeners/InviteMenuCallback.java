package app.listeners;

import io.xoi.visionlive.InviteActivity;

import j.b.i.n0;

/**
 * Holds the invite activity for the n0 menu callback.
 */
public class InviteMenuCallback implements n0.a {

    public final InviteActivity activity;

    public InviteMenuCallback(InviteActivity activity) {
        this.activity = activity;
    }
}
