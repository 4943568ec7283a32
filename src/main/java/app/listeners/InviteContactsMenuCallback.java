package app.listeners;

import io.xoi.visionlive.InviteActivity;

import j.b.i.n0;

import java.util.List;

/**
 * Holds the invite activity and contact list for the n0 menu callback.
 */
public class InviteContactsMenuCallback implements n0.b {

    public final InviteActivity activity;

    public final List contacts;

    public InviteContactsMenuCallback(InviteActivity activity, List contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }
}
