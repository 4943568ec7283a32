/*
 * Started service that streams device location fixes during a call and writes the most accurate
 * one to the case report when it stops. onCreate registers on the call event bus and, when Play
 * Services is usable and fine location is granted, checks the location settings. On a pass,
 * LastLocationTask creates the client, asks for the last known fix, requests updates and starts a
 * one-minute timeout. Each fix goes through handleLocation, and locationCallback keeps the best
 * one in lastLocation. A call end, a call error, the timeout, a settings failure or a removed task
 * calls stopSelf, and onDestroy releases everything and sends the report.
 */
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

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.report.CaseReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import app.eventbus.Subscribe;
import app.util.Logger2;

/**
 * Sends the device location during a call and attaches the best fix to the case report when stopped.
 */
public class LocationService extends Service {

    /**
     * One minute, 60000 ms, used both as the update expiration and as the self-stop delay.
     */
    public static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);
    public static final GoogleApiAvailability availability;
    public static final LocationSettingsRequest DEFAULT_REQUEST;
    /**
     * Main-looper handler for the timeout; onDestroy removes the pending runnable so it cannot
     * fire after destruction.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2 logger = Universal.LOG;
            if (logger.infoEnabled) {
                Log.i(logger.tag, "LocationServices timeout reached");
            }
            // Stopping here leads into onDestroy, which reports the best fix gathered so far.
            LocationService.this.stopSelf();
        }
    };
    public Location lastLocation;
    /**
     * Null until the settings check passes, so onDestroy checks it before removing updates.
     */
    public FusedLocationProviderClient client;
    public UsecaseBuilder reporter;
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            // Every fix is forwarded, not just the best one, before the accuracy check below.
            LocationService.handleLocation(LocationService.this, location);
            // Keep the most accurate fix received so far
            if (location != null
                    && (lastLocation == null || !lastLocation.hasAccuracy()
                    || (location.hasAccuracy() && location.getAccuracy() <= lastLocation.getAccuracy()))) {
                // Example: last 20 m, new 15 m replaces it; a tie also replaces, so the newer fix
                // wins; a new fix without accuracy never replaces one that has it, and any fix
                // replaces one without.
                lastLocation = location;
            }
        }
    };

    static {
        // The settings are checked against the same request parameters that the later updates use.
        ArrayList<LocationRequest> locationRequests = new ArrayList<>();
        locationRequests.add(createLocationRequest());

        DEFAULT_REQUEST = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).setAlwaysShow(true).setNeedBle(false).build();
        availability = GoogleApiAvailability.getInstance();
    }

    public static void checkSettings(
            Context context,
            OnSuccessListener<LocationSettingsResponse> successListener,
            OnFailureListener failureListener
    ) {
        // Both listeners run on the main thread, so they can touch the service and its handler
        // directly.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(DEFAULT_REQUEST);
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, successListener);
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
    }

    public static boolean hasFineLocationPermission(Context context) {
        // Only fine location counts; a coarse permission alone fails this check.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        if (event.status == Call.CallStatus.ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration is what lets the @Subscribe methods receive events; onDestroy undoes it.
        Rtcc.instance().bus().register(this);
        // May be null here; onDestroy tries again before reporting.
        reporter = UsecaseBuilder.current();

        // 0 is the Play Services success code. If that check fails or the permission is missing,
        // nothing is requested, and the service idles until a call end, an error or a removed task
        // stops it.
        if (availability.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0 && hasFineLocationPermission(this)) {
            checkSettings(this, new LastLocationTask(this), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    stopSelf();
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup happens in onCreate, so repeated starts add nothing; the system does not recreate
        // the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the bus from holding and calling a destroyed service.
        Rtcc.instance().bus().unregister(this);

        if (client != null) {
            // Without this, updates would keep arriving at the callback of a destroyed service.
            client.removeLocationUpdates(locationCallback);
        }

        // A pending timeout would otherwise call stopSelf on a destroyed service.
        handler.removeCallbacks(timeoutRunnable);

        if (reporter == null) {
            reporter = UsecaseBuilder.current();
        }
        // No report is sent without both a use case and a fix; an empty guest name also skips it.
        if (reporter != null && lastLocation != null) {
            String guestName = reporter.getGuestName();
            if (!TextUtils.isEmpty(guestName)) {
                CaseReport report = new CaseReport(CaseReport.Data.State.USER_LOCATION);
                SessionState state = reporter.state;
                // Host reports authenticate with the stored agent's token and use the agent's
                // environment; if there is no agent, nothing is sent.
                if (state.role == UsecaseBuilder.Role.HOST) {
                    Agent agent = Universal.instance.preferences.getAgent();
                    if (agent != null) {
                        CaseReportService service = AppContext.getCaseReportService(agent.getEnv());
                        String token = agent.getToken();
                        AuthHash auth = new AuthHash(token);
                        report.data.host = new CaseReport.Data.Party();
                        report.withLocation(lastLocation);
                        // The returned call is passed to StringUtils.attachEmptyListener; its
                        // outcome is not used here.
                        StringUtils.attachEmptyListener(service.updateUserCaseReport(auth, guestName, report));
                    }
                } else if (state.role == UsecaseBuilder.Role.GUEST ||
                        state.role == UsecaseBuilder.Role.ATTENDEE) {
                    // Guest and attendee reports authenticate with the session ticket and use the
                    // use case's environment; any other role sends nothing.
                    if (state.role == UsecaseBuilder.Role.GUEST) {
                        report.data.guest = new CaseReport.Data.Party();
                    } else {
                        // An attendee report also carries the session's maxAttendees as its
                        // invitation value.
                        Integer invitation = state.maxAttendees;
                        report.data.attendee = new CaseReport.Data.PartyWithInvitation();
                        report.data.attendee.invitation = invitation;
                    }
                    CaseReportService service = AppContext.getCaseReportService(reporter.getEnvironment());
                    AuthToken auth = new AuthToken(state.ticket);
                    report.withLocation(lastLocation);
                    StringUtils.attachEmptyListener(service.updateCaseReport(auth, guestName, report));
                }
            }
        }
    }

    @Subscribe
    public void onRtccError(Rtcc.Error error) {
        // Any call error ends location tracking and triggers the report.
        stopSelf();
    }

    /**
     * Runs once the location settings pass: asks for the last known location, then registers for
     * updates.
     */
    public static class LastLocationTask implements OnSuccessListener<LocationSettingsResponse> {
        public final LocationService service;

        public LastLocationTask(LocationService service) {
            this.service = service;
        }

        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            // The client is created here, after the settings pass, so it stays null when the check
            // fails.
            service.client = LocationServices.getFusedLocationProviderClient(service);

            // Ask for the last known location
            service.client.getLastLocation().addOnSuccessListener(TaskExecutors.MAIN_THREAD, new LastLocationCallback(this));

            // Register for location updates on the current looper. Without a looper the call
            // throws rather than registering a listener that could never be called.
            service.client.requestLocationUpdates(LocationService.createLocationRequest(), service.locationCallback, Looper.myLooper());

            // The timeout starts only once updates are requested, so the minute counts from here
            // and not from onCreate.
            service.handler.postDelayed(service.timeoutRunnable, TIMEOUT_MS);
        }
    }

    public static void handleLocation(LocationService service, Location location) {
        // Null fixes are dropped without being sent or stored.
        if (location != null) {
            String date = GpsFix.timestampFormat.format(new Date(location.getTime()));
            // The cast truncates accuracy to whole units: 12.7 is sent as 12.
            DataChannelAction.LOCATION.send(
                    location.getLatitude(),
                    location.getLongitude(),
                    date,
                    (int) location.getAccuracy());
            if (service.reporter != null) {
                // The use case gets the latest fix, while lastLocation keeps the most accurate
                // one.
                service.reporter.options.location = location;
            }
        }
    }

    /**
     * High accuracy request with a 10 second interval that expires after {@link #TIMEOUT_MS}.
     */
    public static LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        // Updates end on their own after TIMEOUT_MS, the same delay the service waits before
        // stopping itself.
        request.setExpirationDuration(TIMEOUT_MS);
        request.setInterval(10000L);
        // The fastest interval equals the interval, so fixes come no faster than every 10 seconds.
        request.setFastestInterval(10000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away ends tracking, and onDestroy still sends the report.
        super.onTaskRemoved(rootIntent);

        stopSelf();
    }
}
