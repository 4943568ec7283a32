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
public class PermissionGateStep extends Step implements Step.c {

    public final UsecaseBuilder sessionConfig;

    public PermissionGateStep(UsecaseBuilder sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    /**
     * Picks the first step of a call: connect directly when every required permission is already
     * held, otherwise ask for them at runtime.
     */
    public static Step createStep(UsecaseBuilder sessionConfig) {
        Context context = Rtcc.instance().context();

        String[] requiredPermissions = Permissions.getRequiredPermissions(context);
        boolean allGranted = true;
        // Stops at the first permission not granted; one missing permission is enough to need the
        // gate.
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            return new RtccConnectStep(sessionConfig);
        } else if (Build.VERSION.SDK_INT >= 23) {
            return new PermissionGateStep(sessionConfig);
        } else {
            // Fails hard instead of returning a step, since the scenario cannot continue without
            // the permissions.
            throw new AssertionError("Permissions required to start Universal SDK: " + Arrays.toString(Permissions.PERMISSIONS_DEFAULT));
        }
    }

    @Override
    public UsecaseBuilder b() {
        return sessionConfig;
    }

    // region State dispatching
    @Override
    public void l(Scenario scenario) {
        // Registration lasts from l until o; the two calls must stay paired.
        Universal.register(this);
    }

    @Override
    public void o() {
        Universal.unregister(this);
    }

    @Override
    public void q() {
        // f() runs before the permission activity is launched.
        f();

        Context rtccContext = Rtcc.instance().context();
        PermissionsActivity.G(rtccContext, new PermissionsActivity.b() {

            @Override
            public void a(boolean neverAsked) {
                // Results that arrive after the step has left the ACTIVE state are ignored, so a
                // late callback cannot end or advance a finished scenario.
                if (n_3 != Step.b.ACTIVE) return;

                if (Universal.LOG.warnEnabled) Log.w(Universal.LOG.tag, "Required permissions denied!");

                Context context = Universal.instance.context;
                CharSequence message = context.getText(R.string.universal_permissions_required_to_start);

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                // When the system will not show the prompt again, the only way left is the app's
                // settings page; NEW_TASK is needed because the context is not an activity.
                if (neverAsked) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }

                // u() runs before g(), and g() gets the same text the toast showed.
                u();
                g(message.toString());
            }

            @Override
            public void b() {
                if (n_3 != Step.b.ACTIVE) return;
                // All permissions granted: hand over to the connect step.
                s(new RtccConnectStep(sessionConfig));
            }
        }, Permissions.getRequiredPermissions(rtccContext));
    }
    // endregion
}
