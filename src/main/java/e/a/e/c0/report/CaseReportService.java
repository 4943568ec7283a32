package e.a.e.c0.report;

import com.lanmezo.universal.internal.report.CaseReport;

import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;

import o.j0;

import q.i0.a;
import q.i0.i_2;
import q.i0.n_2;
import q.i0.o_2;
import q.i0.s;

/**
 * Interface that communicates with the case report API.
 */
public interface CaseReportService {

    /**
     * Creates a case report and returns it; CaseReportCallback reads the created report's data.
     */
    @o_2("v1.7/external/case-reports")
    q.d<CaseReport> createCaseReport(
            @i_2("X-Authorization") AuthToken authToken,
            @a CaseReport caseReport
    );

    @n_2("v1.7/external/case-reports/{id}")
    q.d<Void> updateCaseReport(
            @i_2("X-Authorization") AuthToken authToken,
            @s("id") String id,
            @a CaseReport caseReport
    );

    /**
     * The user endpoint authenticates with an AuthHash under a different header than the external
     * endpoints.
     */
    @n_2("v1.7/user/case-reports/{id}")
    q.d<Void> updateUserCaseReport(
            @i_2("X-Authorization-Token") AuthHash authHash,
            @s("id") String id,
            @a CaseReport caseReport
    );

    /**
     * Same endpoint as updateCaseReport, but with a body the caller has already encoded.
     */
    @n_2("v1.7/external/case-reports/{id}")
    q.d<Void> updateCaseReportRaw(
            @i_2("X-Authorization") AuthToken authToken,
            @s("id") String id,
            @a j0 requestBody
    );
}
