/*
 * Keeps the agent's current invitation code in a flat form built from a Pincode resource. The
 * usecase and case report ids are read from its relationships, next to the local resent and
 * deleted flags.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import e.a.e.network.ApiResponse;
import e.a.e.network.Relation;

/**
 * The agent's current invitation code, as kept on the device: the pincode with its usecase and
 * case report, and the local resent / deleted flags. Stored as JSON under the "code" key.
 */
public class Code {

    public enum Media {
        SMS, EMAIL, URL
    }

    public String value;
    public String usecaseId;
    public String caseReportId;
    public String reference;
    public String mpi;
    public boolean resent;
    public boolean deleted;

    public Code(Pincode pincode) {
        this.value = pincode.id;
        // A pincode without attributes or without relationships leaves the matching fields null.
        if (pincode.attributes != null) {
            this.reference = pincode.attributes.reference;
            this.mpi = pincode.attributes.mpi;
        }
        if (pincode.relationships != null) {
            final Relation usecase = ApiResponse.getData(pincode.relationships.usecase);
            this.usecaseId = usecase != null ? usecase.getId() : null;
            final Relation caseReport = ApiResponse.getData(pincode.relationships.caseReport);
            this.caseReportId = caseReport != null ? caseReport.getId() : null;
        }
    }

    /**
     * Same pincode for the same usecase; a null other is never the same.
     */
    public boolean isSameAs(Code other) {
        // Reference, mpi, case report and the flags are not compared. TextUtils.equals counts two
        // nulls as equal, so two codes with null value and null usecase are the same.
        return other != null
                && TextUtils.equals(value, other.value)
                && TextUtils.equals(usecaseId, other.usecaseId);
    }
}
