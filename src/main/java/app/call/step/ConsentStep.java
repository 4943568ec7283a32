package app.call.step;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.internal.report.CaseReport;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import app.call.AppContext;
import app.call.Universal;
import app.sdk.call.consent.Consent;
import e.a.e.network.AuthToken;
import e.a.e.c0.report.CaseReportService;
import app.eventbus.Subscribe;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import app.session.state.UsecaseBuilder.Role;
import app.util.Logger2;

import e.b.a.util.StringUtils;

import net.midanex.sdk.Rtcc;

/**
 * Asks a guest or an attendee for the consent configured in the use case and goes on to the
 * {@link DisplayNameStep} once the consent is accepted.
 */
public class ConsentStep extends Step implements Step.Provider {

    /**
     * Create the next step: the host step for a host, a consent step when a consent must be
     * displayed, otherwise the display name step.
     *
     * @param session the scenario builder session/state
     * @return the instance of the next step.
     */
    public static Step createStep(final UsecaseBuilder session) {

        final Usecase usecase = session.usecase;
        final SessionState sessionState = session.state;
        // Hosts skip consent and display name and go straight to the permission gate step.
        if (sessionState.role == Role.HOST) {
            return PermissionGateStep.createStep(session);
        }

        final Consent message = usecase.attributes.guest.extras;
        final Boolean muted = sessionState.muted;

        // a consent is displayed when configured and not muted
        if (message != null && (muted == null || !muted)) {
            return new ConsentStep(session, message);
        }
        return DisplayNameStep.create(session);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    //////////////////////////////////////////////////////////////////////////////////////////

    public final UsecaseBuilder session;
    public final Consent consent;

    public ConsentStep(final UsecaseBuilder session, final Consent consent) {
        this.session = session;
        this.consent = consent;
    }

    @Override
    public UsecaseBuilder getSession() {
        return this.session;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////////////////////////////////

    @Subscribe
    public void onConsentResultEvent(final ConsentResultEvent event) {

        final UsecaseBuilder session = this.session;
        final Usecase usecase = session.usecase;
        final SessionState state = session.state;
        final Role role = state.role;
        if (role == Role.HOST) {

            // consent results are not expected on the host side
            throw new UnsupportedOperationException("Agent Consent Result");
        }

        // check if the result match with current consent configuration.
        final Consent expectedResult = usecase.attributes.guest.extras;
        final Consent actualResult = event.result;
        // Results are matched by consent id; a result for another consent, or when none is
        // configured, is ignored and the step keeps waiting.
        if (expectedResult == null || expectedResult.id != actualResult.id) {
            final Logger2 log = Universal.LOG;
            if (log.errorEnabled) {
                Log.e(log.tag, "Consent not matching with current configuration");
            }
            return;
        }

        // Propagate to ticket service
        final String caseReportId = session.getGuestName();
        // The labeled block lets roles other than guest and attendee skip the report with break
        // while still handling the status below.
        sendReport:
        if (!TextUtils.isEmpty(caseReportId) && actualResult.status != Consent.Status.PENDING) {

            // case report for acceptance
            final CaseReport caseReport;
            if (actualResult.status == Consent.Status.ACCEPTED) {
                caseReport = new CaseReport(CaseReport.Data.State.CONSENT_ACCEPTED);
            } else {
                caseReport = new CaseReport(CaseReport.Data.State.CONSENT_DENIED);
            }

            //push maxAttendees in case report
            final Integer invitation = state.maxAttendees;

            if (role == Role.GUEST) {
                // Guests get a plain party; only attendees carry the invitation count.
                caseReport.data.guest = new CaseReport.Data.Party();
            } else if (role == Role.ATTENDEE) {
                final CaseReport.Data.PartyWithInvitation attendee = new CaseReport.Data.PartyWithInvitation();
                attendee.invitation = invitation;
                caseReport.data.attendee = attendee;
            } else {
                // other roles send no case report
                break sendReport;
            }

            // send a new case report to the ticket service
            final CaseReportService service = AppContext.getCaseReportService(session.getEnvironment());
            final AuthToken token = new AuthToken(session.state.ticket);
            final int consentId = actualResult.id;
            // The consent id is set on whichever parties were created above; the host party is set
            // only if the report creates one.
            final CaseReport.Data.Party host = caseReport.data.host;
            if (host != null) {
                host.consent = consentId;
            }
            final CaseReport.Data.Party guest = caseReport.data.guest;
            if (guest != null) {
                guest.consent = consentId;
            }
            final CaseReport.Data.Party attendee = caseReport.data.attendee;
            if (attendee != null) {
                attendee.consent = consentId;
            }
            // The report request is enqueued and not awaited, so the status handling below runs
            // regardless of its outcome.
            StringUtils.attachEmptyListener(service.updateCaseReport(token, caseReportId, caseReport));
        }
        switch (actualResult.status) {
            case PENDING:

                // nothing to do
                break;
            case REFUSED:

                // unbind and fail the step
                unbind();
                // The service is unbound before failing the step.
                failWithMessage("Consent refused");
                break;
            case ACCEPTED:

                final Logger2 log = Universal.LOG;
                if (log.infoEnabled) {
                    Log.i(log.tag, "Consent accepted");
                }

                // goes to the next step
                succeed(DisplayNameStep.create(this.session));
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // BusService
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void start(final Scenario context) {
        Universal.register(this);
    }

    @Override
    public void onStop() {
        Universal.unregister(this);
    }

    @Override
    public void onReset() {
        // The step binds first, then posts the request so the consent is displayed.
        bind();
        // ask for the consent to be displayed
        Rtcc.instance().bus().post(new ConsentRequestEvent(ConsentStep.this.consent));
    }
}
