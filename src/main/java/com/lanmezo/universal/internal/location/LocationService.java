package com.lanmezo.universal.internal.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import e.b.a.util.StringUtils;
import app.call.AppContext;
import app.call.Universal;
import app.call.location.LastLocationCallback;
import app.remote.session.GpsFix;
import e.a.e.c0.report.CaseReportService;
import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.report.CaseReport;

import e.e.a.a.e.e_2;
import e.e.a.a.e.m.k.e0;
import e.e.a.a.e.m.k.f0;
import e.e.a.a.e.m.k.g;
import e.e.a.a.e.m.k.i0;
import e.e.a.a.e.m.k.k0;
import e.e.a.a.e.m.k.m_2;
import e.e.a.a.e.m.k.q_2;
import e.e.a.a.e.m.k.r;
import e.e.a.a.e.m.k.t0;
import e.e.a.a.e.o.n_2;
import e.e.a.a.i.g.t;
import e.e.a.a.j.a;
import e.e.a.a.j.b;
import e.e.a.a.j.c;
import e.e.a.a.j.d;
import e.e.a.a.j.h;
import e.e.a.a.j.h0;
import e.e.a.a.j.i_2;
import e.e.a.a.j.m0;
import e.e.a.a.n.c0;
import e.e.a.a.n.f_2;
import e.e.a.a.n.j_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * Sends the device location during a call and attaches the best fix to the case report when stopped.
 */
public class LocationService extends Service {

    /**
     * Caps how long updates run; the timeout runnable and the request expiry both use it.
     */
    public static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);
    public static final e_2 availability;
    public static final d DEFAULT_REQUEST;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            n.a.a.c0.e_2 logger = Universal.LOG;
            if (logger.d) {
                Log.i(logger.a_4, "LocationServices timeout reached");
            }
            // Stopping the service runs onDestroy, which removes updates and sends the best fix.
            LocationService.this.stopSelf();
        }
    };
    public Location lastLocation;
    public a client;
    public UsecaseBuilder reporter;
    /**
     * Each update is forwarded at once, while the most accurate fix is kept for the final report.
     */
    public final b locationCallback = new b() {
        @Override
        public void a(LocationResult locationResult) {
            Location location = locationResult.p();
            LocationService.handleLocation(LocationService.this, location);
            // Keep the most accurate fix received so far
            if (location != null
                    && (lastLocation == null || !lastLocation.hasAccuracy()
                    || (location.hasAccuracy() && location.getAccuracy() <= lastLocation.getAccuracy()))) {
                lastLocation = location;
            }
        }
    };

    static {
        ArrayList<LocationRequest> locationRequests = new ArrayList<>();
        locationRequests.add(createLocationRequest());

        // Built once from one high-accuracy request and reused by every settings check.
        DEFAULT_REQUEST = new d(locationRequests, true, false, null);
        Object lock = e_2.c;
        availability = e_2.d;
    }

    /**
     * Checks whether the device location settings satisfy DEFAULT_REQUEST; the listeners run on
     * the given executor.
     */
    public static void checkSettings(
            Context context,
            f_2<e.e.a.a.j.e_2> successListener,
            e.e.a.a.n.e_2 failureListener
    ) {
        e.e.a.a.e.m.a<e.e.a.a.e.m.a.d.c> api = c.a;
        e.e.a.a.e.m.c settingsClient = new h(context);
        d request = DEFAULT_REQUEST;
        q_2.a builder = q_2.a();
        builder.a = new h0(request);
        builder.d = 2426;
        q_2 call = builder.a();
        c0 task = (c0) settingsClient.b(0, call);
        Executor executor = j_2.a;
        task.c(executor, successListener);
        task.b(executor, failureListener);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @n.a.a.a0.b
    public void onCallStatusEvent(StatusEvent event) {
        if (event.b == Call.f_2.ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Rtcc.instance().bus().i(this);
        reporter = UsecaseBuilder.current();

        // Does nothing unless play services report success (0) and fine location is granted; the
        // service then stays idle until stopped.
        if (availability.b(this, e.e.a.a.e.f_2.a_4) == 0 && hasFineLocationPermission(this)) {
            checkSettings(this, new f_2<e.e.a.a.j.e_2>() {
                @Override
                public void c(e.e.a.a.j.e_2 locationSettingsResponse) {
                    e.e.a.a.e.m.a<e.e.a.a.e.m.a.d.c> api = c.a;
                    // The client is created only after settings pass, so onDestroy must allow it
                    // to be null.
                    client = new a(LocationService.this);

                    // Ask for the last known location
                    q_2.a lastLocationBuilder = q_2.a();
                    lastLocationBuilder.a = new m0(client);
                    lastLocationBuilder.d = 2414;
                    q_2 lastLocationCall = lastLocationBuilder.a();
                    c0 lastLocationTask = (c0) client.b(0, lastLocationCall);
                    lastLocationTask.c(j_2.a, new LastLocationCallback(this));

                    // Register for location updates on the current looper
                    a locationClient = LocationService.this.client;
                    LocationRequest request = LocationService.createLocationRequest();
                    b callback = LocationService.this.locationCallback;
                    // Updates are delivered on the looper of the thread running this callback.
                    Looper looper = Looper.myLooper();
                    t internalRequest = new t(request, t.y, null, false, false, false, null, false, false, null, Long.MAX_VALUE);
                    if (looper == null) {
                        // Without a looper this check throws rather than registering a listener
                        // that could never be called.
                        n_2.k(Looper.myLooper() != null,
                                "Can't create handler inside thread that has not called Looper.prepare()");
                        looper = Looper.myLooper();
                    }
                    String listenerType = b.class.getSimpleName();
                    n_2.i(callback, "Listener must not be null");
                    n_2.i(looper, "Looper must not be null");
                    n_2.i(listenerType, "Listener type must not be null");
                    e.e.a.a.e.m.k.j_2 listenerHolder = new e.e.a.a.e.m.k.j_2<>(looper, callback, listenerType);
                    e.e.a.a.j.j_2 unregisterCall = new e.e.a.a.j.j_2(locationClient, listenerHolder);
                    i_2 registerCall = new i_2(locationClient, unregisterCall, callback, null, internalRequest, listenerHolder);
                    e.e.a.a.e.m.k.n_2 registration = new e.e.a.a.e.m.k.n_2<>(null);
                    registration.a = registerCall;
                    registration.b = unregisterCall;
                    registration.c = listenerHolder;
                    registration.d = 2436;
                    n_2.b(true, "Must set register function");
                    n_2.b(registration.b != null, "Must set unregister function");
                    n_2.b(registration.c != null, "Must set holder");
                    e.e.a.a.e.m.k.j_2.a listenerKey = registration.c.c;
                    n_2.i(listenerKey, "Key must not be null");
                    e.e.a.a.e.m.k.j_2 holder = registration.c;
                    m_2 registerMethod = new i0(registration, holder, null, true, registration.d);
                    r unregisterMethod = new k0(registration, listenerKey);
                    Runnable onConnectionSuspended = e.e.a.a.e.m.k.h0.n;
                    n_2.i(holder.c, "Listener has already been released.");
                    n_2.i(unregisterMethod.a, "Listener has already been released.");
                    g apiManager = locationClient.j;
                    e.e.a.a.n.i_2<Void> taskSource = new e.e.a.a.n.i_2<>();
                    apiManager.b(taskSource, registerMethod.d, locationClient);
                    t0 registerTask = new t0(new f0(registerMethod, unregisterMethod, onConnectionSuspended), taskSource);
                    Handler apiHandler = apiManager.m;
                    apiHandler.sendMessage(apiHandler.obtainMessage(8, new e0(registerTask, apiManager.i.get(), locationClient)));

                    // The timeout starts only after registration, so a failed settings check never
                    // posts it.
                    LocationService.this.handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
                }
            }, new e.e.a.a.n.e_2() {
                @Override
                public void e(Exception e) {
                    // Settings that cannot satisfy the request end the service at once.
                    stopSelf();
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted after the process is killed; the call would be over anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the event bus first so no call event reaches a service being torn down.
        Rtcc.instance().bus().j(this);

        if (client != null) {
            // Removes updates so the callback cannot change lastLocation while the report is
            // built.
            client.c(locationCallback);
        }

        handler.removeCallbacks(timeoutRunnable);

        // Falls back to the current builder when none existed at creation time.
        if (reporter == null) {
            reporter = UsecaseBuilder.current();
        }
        // Nothing is reported when no fix arrived or the guest name is empty.
        if (reporter != null && lastLocation != null) {
            String guestName = reporter.getGuestName();
            if (!TextUtils.isEmpty(guestName)) {
                CaseReport report = new CaseReport(CaseReport.Data.State.USER_LOCATION);
                SessionState state = reporter.state;
                // Hosts authenticate with the agent's token; guests and attendees use the session
                // ticket.
                if (state.role == UsecaseBuilder.Role.HOST) {
                    Agent agent = Universal.instance.preferences.getAgent();
                    if (agent != null) {
                        CaseReportService service = AppContext.reportService(agent.getEnv());
                        String token = agent.getToken();
                        AuthHash auth = new AuthHash(token);
                        report.data.host = new CaseReport.Data.Party();
                        report.withLocation(lastLocation);
                        StringUtils.attachEmptyListener(service.updateUserCaseReport(auth, guestName, report));
                    }
                } else if (state.role == UsecaseBuilder.Role.GUEST ||
                        state.role == UsecaseBuilder.Role.ATTENDEE) {
                    if (state.role == UsecaseBuilder.Role.GUEST) {
                        report.data.guest = new CaseReport.Data.Party();
                    } else {
                        // For attendees, the session's maxAttendees value is sent as the
                        // invitation.
                        Integer invitation = state.maxAttendees;
                        report.data.attendee = new CaseReport.Data.Party.PartyWithInvitation();
                        report.data.attendee.invitation = invitation;
                    }
                    CaseReportService service = AppContext.reportService(reporter.getEnvironment());
                    AuthToken auth = new AuthToken(state.ticket);
                    report.withLocation(lastLocation);
                    StringUtils.attachEmptyListener(service.updateCaseReport(auth, guestName, report));
                }
            }
        }
    }

    @n.a.a.a0.b
    public void onRtccError(Rtcc.Error error) {
        stopSelf();
    }

    /**
     * Sends every fix to the other party and stores it in the session data; a null fix is ignored.
     */
    public static void handleLocation(LocationService service, Location location) {
        if (location != null) {
            String date = GpsFix.timestampFormat.format(new Date(location.getTime()));
            DataChannelAction.LOCATION.send(
                    location.getLatitude(),
                    location.getLongitude(),
                    date,
                    (int) location.getAccuracy());
            if (service.reporter != null) {
                service.reporter.sessionData.location = location;
            }
        }
    }

    /**
     * High accuracy request with a 10 second interval that expires after {@link #TIMEOUT_MS}.
     */
    public static LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.v = true;
        long timeout = TIMEOUT_MS;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long expireAt = Long.MAX_VALUE;
        // Avoid overflowing when computing the expiration time
        if (timeout <= Long.MAX_VALUE - elapsedRealtime) {
            expireAt = timeout + elapsedRealtime;
        }
        request.r = expireAt;
        // A negative expiry is clamped to zero.
        if (expireAt < 0L) {
            request.r = 0L;
        }
        LocationRequest.p(10000L);
        request.o = 10000L;
        // When no fastest interval was set explicitly, it defaults to a sixth of the interval,
        // 10000 / 6 = 1666 ms; the lines below then override it.
        if (!request.q) {
            double interval = 10000L;
            request.p = (long) (interval / 6.0);
        }
        LocationRequest.p(10000L);
        // Marks the fastest interval as explicit and sets it equal to the interval, so fixes come
        // no faster than every 10 seconds.
        request.q = true;
        request.p = 10000L;
        request.n = 100;
        return request;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Swiping the app away ends location sharing.
        stopSelf();
    }
}
