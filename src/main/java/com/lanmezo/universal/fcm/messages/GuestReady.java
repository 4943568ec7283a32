/*
 * Guest-ready message mapped from JSON with Moshi and passed between Android components as a
 * Parcelable. matchesCode compares it with a Code by pincode and use-case id, and isSameSession
 * compares it with another message by the same two fields. The parcel constructor reads the fields
 * back in the order writeToParcel wrote them.
 */
package com.lanmezo.universal.fcm.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmezo.universal.agent.Code;

import com.squareup.moshi.Json;

public class GuestReady implements Parcelable {
    @Json(name = "pincode") private String pincode;
    @Json(name = "usecase") private int usecaseId;
    @Json(name = "rtcc-token") private String rtccToken;
    @Json(name = "guest-uid") private String guestUid;
    @Json(name = "case-report-id") private String caseReportId;

    public String getCaseReportId() {
        return caseReportId;
    }

    public boolean matchesCode(Code code) {
        // usecaseId is compared as text: 7 becomes "7", which equals code.usecaseId only when that
        // holds the string "7".
        return pincode.equals(code.value) && String.valueOf(usecaseId).equals(code.usecaseId);
    }

    public boolean isSameSession(GuestReady other) {
        // A null other counts as a different session; guest uid, token and case report id play no
        // part in the match.
        if(other == null) {
            return false;
        }
        return pincode.equals(other.pincode) && usecaseId == other.usecaseId;
    }

    public String getGuestUid() {
        return guestUid;
    }

    public String getPincode() {
        return pincode;
    }

    public String getRtccToken() {
        return rtccToken;
    }

    public int getUsecaseId() {
        return usecaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format: the parcel constructor must read pincode, usecaseId,
        // guestUid, rtccToken and caseReportId in exactly this sequence.
        dest.writeString(this.pincode);
        dest.writeInt(this.usecaseId);
        dest.writeString(this.guestUid);
        dest.writeString(this.rtccToken);
        dest.writeString(this.caseReportId);
    }

    public GuestReady(){}

    public GuestReady(Parcel in) {
        this.pincode = in.readString();
        this.usecaseId = in.readInt();
        this.guestUid = in.readString();
        this.rtccToken = in.readString();
        this.caseReportId = in.readString();
    }

    public static final Parcelable.Creator<GuestReady> CREATOR = new Parcelable.Creator<GuestReady>() {
        @Override
        public GuestReady createFromParcel(Parcel source) {
            return new GuestReady(source);
        }

        @Override
        public GuestReady[] newArray(int size) {
            return new GuestReady[size];
        }
    };
}
