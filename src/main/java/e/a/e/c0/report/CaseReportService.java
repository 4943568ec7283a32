/*
 * Retrofit interface for creating and updating case reports; only creation returns a body, the
 * CaseReport sent back by the server.
 */
package e.a.e.c0.report;

import com.lanmezo.universal.internal.report.CaseReport;

import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Interface that communicates with the case report API.
 */
public interface CaseReportService {

    @POST("v1.7/external/case-reports")
    Call<CaseReport> createCaseReport(
            @Header("X-Authorization") AuthToken authToken,
            @Body CaseReport caseReport
    );

    @PATCH("v1.7/external/case-reports/{id}")
    Call<Void> updateCaseReport(
            @Header("X-Authorization") AuthToken authToken,
            @Path("id") String id,
            @Body CaseReport caseReport
    );

    /**
     * The user endpoint authenticates with an AuthHash in a different header,
     * X-Authorization-Token, instead of an AuthToken.
     */
    @PATCH("v1.7/user/case-reports/{id}")
    Call<Void> updateUserCaseReport(
            @Header("X-Authorization-Token") AuthHash authHash,
            @Path("id") String id,
            @Body CaseReport caseReport
    );

    /**
     * Same method and path as updateCaseReport, but it takes a prebuilt RequestBody instead of a
     * CaseReport to serialize.
     */
    @PATCH("v1.7/external/case-reports/{id}")
    Call<Void> updateCaseReportRaw(
            @Header("X-Authorization") AuthToken authToken,
            @Path("id") String id,
            @Body RequestBody requestBody
    );
}
