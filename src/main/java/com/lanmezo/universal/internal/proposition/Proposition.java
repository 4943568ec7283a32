/*
 * Models a usecase proposition received as JSON, whose wire field names are mapped by Moshi @Json
 * annotations, and passed between components as a Parcelable. fromJson parses the text and
 * attaches the usecase's Template. The template and the isAccepted and isDenied flags are
 * transient, so they are not written to a parcel. A copy rebuilt from a parcel therefore has a
 * null template and both flags false. Regular fields and extra fields are name/value pair arrays
 * that the dialog lists.
 */
package com.lanmezo.universal.internal.proposition;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.lanmezo.universal.agent.Usecase;

import app.remote.session.Template;
import app.session.state.JsonMapper;
import com.squareup.moshi.Json;

@Keep
public class Proposition implements Parcelable {

    /**
     * Id of the usecase proposition this one belongs to, read from "usecase_proposition".
     */
    @Json(name = "usecase_proposition") public int parentId;
    @Json(name = "state") public State state;
    @Json(name = "id") public String id;
    @Json(name = "guest_uid") public String guestUid;

    @Json(name = "regular_fields") public KeyValuePair[] fields;
    @Json(name = "extra_fields") public KeyValuePair[] extras;

    /**
     * Not sent over JSON or parcel, so the flags hold only in-memory progress.
     */
    public transient boolean isAccepted;
    public transient boolean isDenied;
    public transient Template template;

    public Proposition() {
        super();
    }

    /**
     * Returns null when the usecase or its feature template is null, before any parsing happens,
     * and also when JsonMapper yields no object. The template is set only on a successful parse.
     */
    public static Proposition fromJson(String json, Usecase usecase) {
        if (usecase == null) return null;
        Template template = usecase.feature;
        if (template == null) return null;
        Proposition p = JsonMapper.fromJson(Proposition.class, json);
        if (p != null) p.template = template;
        return p;
    }

    public String id() {
        return id;
    }

    /**
     * Identity comparison of enum constants. A proposition whose state is missing matches only
     * is(null).
     */
    public boolean is(State state) {
        return this.state == state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from field declaration order but must stay in step with the
        // Parcel constructor below.
        dest.writeString(this.id);
        dest.writeInt(this.parentId);
        dest.writeString(this.guestUid);
        dest.writeTypedArray(this.fields, flags);
        dest.writeTypedArray(this.extras, flags);
        // The state is written as its ordinal, with -1 for null.
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
    }

    public Proposition(Parcel in) {
        this.id = in.readString();
        this.parentId = in.readInt();
        this.guestUid = in.readString();
        this.fields = in.createTypedArray(KeyValuePair.CREATOR);
        this.extras = in.createTypedArray(KeyValuePair.CREATOR);
        int tmpState = in.readInt();
        // Relies on the State declaration order being the same on both sides. Reordering or
        // inserting constants changes which state an existing ordinal maps to.
        this.state = tmpState == -1 ? null : State.values()[tmpState];
    }

    public static final Parcelable.Creator<Proposition> CREATOR = new Parcelable.Creator<Proposition>() {
        @Override
        public Proposition createFromParcel(Parcel source) {
            return new Proposition(source);
        }

        @Override
        public Proposition[] newArray(int size) {
            return new Proposition[size];
        }
    };

    /**
     * One displayed line of a proposition, mapped from the JSON "name" and "value" keys.
     */
    @Keep
    public static class KeyValuePair implements Parcelable {

        @Json(name = "name") public String key;
        @Json(name = "value") public String value;

        public KeyValuePair() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.value);
        }

        public KeyValuePair(Parcel in) {
            this.key = in.readString();
            this.value = in.readString();
        }

        public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {
            @Override
            public KeyValuePair createFromParcel(Parcel source) {
                return new KeyValuePair(source);
            }

            @Override
            public KeyValuePair[] newArray(int size) {
                return new KeyValuePair[size];
            }
        };

    }

    /**
     * JSON names map the wire strings to these constants. Declaration order is also the parcel
     * encoding.
     */
    public enum State {
        @Json(name = "created") CREATED,
        @Json(name = "accepted") ACCEPTED,
        @Json(name = "canceled") CANCELED,
        @Json(name = "deleted") DELETED,
    }

}
