/*
 * Decides whether the runtime permissions from Permissions.getRequiredPermissions are already
 * held. createStep returns an RtccConnectStep when all of them are granted, and otherwise returns
 * a PermissionGateStep that asks for them. The gate step registers with Universal while running
 * and launches PermissionsActivity from onReset. On grant, its callback hands off to a new
 * RtccConnectStep; on denial, it shows a toast and fails the step. Both callbacks return early
 * unless the step is still ACTIVE, so a result that arrives after the step ended changes nothing.
 */
package app.call.step;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.call.Universal;
import app.permission.Permissions;
import app.session.state.UsecaseBuilder;

import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import io.xoi.visionlive.R;

import java.util.Arrays;

import net.midanex.sdk.Rtcc;

/**
 * Checks if provided context has {@link Permissions#getRequiredPermissions(Context)} granted.
 */
public class PermissionGateStep extends Step implements Step.Provider {

    /**
     * Session configuration passed unchanged to the RtccConnectStep that follows, and returned by
     * getSession.
     */
    public final UsecaseBuilder sessionConfig;

    public PermissionGateStep(UsecaseBuilder sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    /**
     * Checks each required permission against the Rtcc context, and the loop stops at the first
     * one not granted.
     */
    public static Step createStep(UsecaseBuilder sessionConfig) {
        Context context = Rtcc.instance().context();

        String[] requiredPermissions = Permissions.getRequiredPermissions(context);
        boolean allGranted = true;
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        // Runtime permission requests exist only from API 23, so on older devices a missing
        // permission throws an AssertionError instead of producing a gate step.
        if (allGranted) {
            return new RtccConnectStep(sessionConfig);
        } else if (Build.VERSION.SDK_INT >= 23) {
            return new PermissionGateStep(sessionConfig);
        } else {
            throw new AssertionError("Permissions required to start Universal SDK: " + Arrays.toString(Permissions.PERMISSIONS_DEFAULT));
        }
    }

    @Override
    public UsecaseBuilder getSession() {
        return sessionConfig;
    }

    // region State dispatching
    @Override
    public void start(Scenario scenario) {
        // Registration lasts from start until onStop; the two calls must stay paired.
        Universal.register(this);
    }

    @Override
    public void onStop() {
        Universal.unregister(this);
    }

    @Override
    public void onReset() {
        // bind() runs before the permission activity is launched.
        bind();

        Context rtccContext = Rtcc.instance().context();
        // Requests the same permission list that createStep checked, and the anonymous callback
        // below receives the outcome.
        PermissionsActivity.launch(rtccContext, new PermissionsActivity.ResultCallback() {

            @Override
            public void onDenied(boolean neverAsked) {
                if (state != Step.State.ACTIVE) return;

                if (Universal.LOG.warnEnabled) Log.w(Universal.LOG.tag, "Required permissions denied!");

                Context context = Universal.instance.appContext;
                CharSequence message = context.getText(R.string.universal_permissions_required_to_start);

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                // The app's system settings page opens only when neverAsked is true.
                // FLAG_ACTIVITY_NEW_TASK is required because the application context used here is
                // not an Activity.
                if (neverAsked) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }

                // unbind() runs before failWithMessage(), which gets the same text the toast showed.
                unbind();
                failWithMessage(message.toString());
            }

            @Override
            public void onGranted() {
                if (state != Step.State.ACTIVE) return;
                succeed(new RtccConnectStep(sessionConfig));
            }
        }, Permissions.getRequiredPermissions(rtccContext));
    }
    // endregion
}
