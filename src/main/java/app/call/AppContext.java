/*
 * Holds static helpers that the SDK calls from many places; the class is never instantiated. Every
 * case report request gets its service from getCaseReportService for the environment it targets.
 * Each request is sent asynchronously with a callback that ignores the result, except connect,
 * which can pass the created report to a listener. handleCallButton turns a button press into a
 * report, and updateCaseReport picks agent or ticket credentials for it by role. processOcr keeps
 * the front side in a static field between a front upload and a back upload; that field and
 * errorHandler are the only mutable state here. The remaining methods are separate Android helpers
 * for views, notifications, system services and class loading.
 */
package app.call;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.report.CaseReport;
import com.lanmezo.universal.internal.view.CallButton;

import org.json.JSONObject;

import java.util.Locale;
import java.util.function.Consumer;

import app.call2.User;
import app.call2.VideoModule;
import app.ocr.OcrCallback;
import app.ocr.OcrListener;
import app.ocr.OcrService;
import app.remote.session.RemoteState;
import app.session.state.UsecaseBuilder;
import app.util.AppInfo;
import e.a.e.c0.report.CaseReportCallback;
import e.a.e.c0.report.CaseReportService;
import e.a.e.c0.report.ReferenceFetchListener;
import e.a.e.network.ApiFactory;
import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;
import e.a.e.network.NoOpCallback;
import net.midanex.sdk.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Static helpers shared by the SDK: the application graph, case reports, OCR uploads and small
 * view, notification and system helpers. Never instantiated.
 */
public final class AppContext {

    /**
     * JSON:API media type; only sendCaseReport uses it, for a report body that is already JSON
     * text.
     */
    private static final MediaType JSON_API = MediaType.get("application/vnd.api+json");
    /**
     * Media type of each picture part that processOcr sends.
     */
    private static final MediaType JPEG = MediaType.get("image/jpeg");

    /**
     * Receives the errors reported by the SDK; set at start by Universal.
     */
    public static Consumer<Throwable> errorHandler;

    /**
     * Front side of the document last sent for OCR, sent again with the back side.
     */
    private static byte[] ocrFront;

    private AppContext() {
    }

    /**
     * The application graph built at start (a SpokenLanguagesProvider), or null before.
     */
    public static StartState getCurrent() {
        return StartState.Holder.instance;
    }

    /**
     * Every case report request below gets its service here, for the agent's environment on the
     * host path and the session's environment otherwise.
     */
    public static CaseReportService getCaseReportService(Environment environment) {
        return ApiFactory.createService(CaseReportService.class, environment);
    }

    /**
     * Updates the case report of a guest-ready message with the agent's credentials; the outcome
     * is ignored.
     */
    public static void reportCase(Agent agent, GuestReady message, CaseReport report) {
        // Authenticates with an AuthHash of the agent's token, unlike the session paths below,
        // which wrap the ticket in an AuthToken; the message only supplies the report id.
        getCaseReportService(agent.getEnv())
                .updateUserCaseReport(new AuthHash(agent.getToken()), message.getCaseReportId(), report)
                .enqueue(new NoOpCallback<>());
    }

    /**
     * Sends an already encoded case report update; the outcome is ignored.
     */
    public static void sendCaseReport(UsecaseBuilder session, JSONObject caseReport, String caseReportId) {
        // A missing session or report id skips the request without any notice.
        if (session == null || TextUtils.isEmpty(caseReportId)) return;
        // The JSON object is sent as its own text rather than as a CaseReport, with the JSON:API
        // media type.
        getCaseReportService(session.getEnvironment())
                .updateCaseReportRaw(new AuthToken(session.state.ticket), caseReportId, RequestBody.create(caseReport.toString(), JSON_API))
                .enqueue(new NoOpCallback<>());
    }

    /**
     * Creates the case report of a session that has none yet; the callback then goes on with the
     * reference. Returns false, and does nothing, when the session already has a case report.
     */
    public static boolean connect(UsecaseBuilder session, ReferenceFetchListener listener) {
        // The guest name field holds the case report id, the same value that updateCaseReport
        // reads, so a non-empty value counts as an existing report.
        if (!TextUtils.isEmpty(session.getGuestName())) {
            return false;
        }
        final retrofit2.Call<CaseReport> call = getCaseReportService(session.getEnvironment())
                .createCaseReport(new AuthToken(session.state.ticket), CaseReport.fromCallData(session));
        // Without a listener the created report goes nowhere; the callback only consumes the
        // response.
        if (listener != null) {
            call.enqueue(new CaseReportCallback(session, listener));
        } else {
            call.enqueue(new NoOpCallback<>());
        }
        return true;
    }

    /**
     * Keeps the name the registered user goes by in the session.
     */
    public static void applyUser(UsecaseBuilder session, User user) {
        session.state.userName = user.displayName;
    }

    /**
     * Reports a call button pressed here or by the remote party: hanging up reports the end of
     * the call, any other button an action of this party.
     */
    public static void handleCallButton(UsecaseBuilder session, CallButton button, boolean remote, Call call, RemoteState remoteState) {
        final CaseReport report;
        if (button == CallButton.HANGUP) {
            report = new CaseReport(CaseReport.Data.State.CALL_TERMINATED);
            // Example: HANGUP while the call is ACTIVE gives REMOTE when the other party pressed
            // it and LOCAL otherwise; HANGUP in any other status gives CANCELED, whoever pressed
            // it.
            report.data.reason = call.status == Call.CallStatus.ACTIVE
                    ? (remote ? CaseReport.Data.Reason.REMOTE : CaseReport.Data.Reason.LOCAL)
                    : CaseReport.Data.Reason.CANCELED;
        } else {
            // Other buttons are named by their enum constant in lower case; Locale.US keeps the
            // letter mapping the same whatever the device language.
            report = CaseReport.action(session.state.role, button.name().toLowerCase(Locale.US), remote ? "remote" : "local");
        }
        report.data.call = call.sipId;
        updateCaseReport(session, report);
    }

    /**
     * Hosts report with their agent's credentials, any other role with the session ticket.
     */
    private static void updateCaseReport(UsecaseBuilder session, CaseReport report) {
        // An empty id means connect never created a report, so there is nothing to update.
        final String caseReportId = session.getGuestName();
        if (TextUtils.isEmpty(caseReportId)) return;
        final Agent agent = session.state.getAgent();
        // A host without an agent sends nothing, because the host path takes its credentials only
        // from the agent.
        if (session.state.role == UsecaseBuilder.Role.HOST) {
            if (agent == null) return;
            getCaseReportService(agent.getEnv())
                    .updateUserCaseReport(new AuthHash(agent.getToken()), caseReportId, report)
                    .enqueue(new NoOpCallback<>());
        } else {
            // Other roles use the session's environment and ticket, through updateCaseReport
            // rather than updateUserCaseReport.
            getCaseReportService(session.getEnvironment())
                    .updateCaseReport(new AuthToken(session.state.ticket), caseReportId, report)
                    .enqueue(new NoOpCallback<>());
        }
    }

    /**
     * Uploads a document picture for recognition. Mode 0 is the front side, sent alone; any
     * other mode is the back side, sent with the last front side.
     */
    public static void processOcr(UsecaseBuilder session, byte[] jpeg, VideoModule.CameraSource source, int mode, OcrListener listener) {
        final MultipartBody.Part front;
        final MultipartBody.Part back;
        // The lock makes storing, reading and clearing ocrFront one step, so a front side is
        // paired with at most one back side even when uploads come from several threads.
        synchronized (AppContext.class) {
            // Example: mode 0 with picture A stores A and sends front A alone; mode 1 with B then
            // sends front A and back B and clears A; another mode 1 with C sends back C with no
            // front part.
            if (mode == 0) {
                ocrFront = jpeg;
                front = MultipartBody.Part.createFormData("front", "front.jpg", RequestBody.create(jpeg, JPEG));
                back = null;
            } else {
                front = ocrFront != null ? MultipartBody.Part.createFormData("front", "front.jpg", RequestBody.create(ocrFront, JPEG)) : null;
                back = MultipartBody.Part.createFormData("back", "back.jpg", RequestBody.create(jpeg, JPEG));
                ocrFront = null;
            }
        }
        final Agent agent = session.state.getAgent();
        // The agent's token is used when there is an agent, else the session ticket; both go into
        // an AuthHash here, unlike the ticket in the case report calls.
        final AuthHash hash = new AuthHash(agent != null ? agent.getToken() : session.state.ticket);
        ApiFactory.createService(OcrService.class, session.getEnvironment())
                .recognize(hash, front, back)
                .enqueue(new OcrCallback(listener));
    }

    public static String defaultDisplayName(Context context) {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Example: manufacturer "Acme" with model "Acme X1" gives AppInfo.capitalize("Acme X1"),
        // while model "X1" gives AppInfo.capitalize("Acme") + " X1"; the prefix test is
        // case-sensitive.
        return model.startsWith(manufacturer) ? AppInfo.capitalize(model) : AppInfo.capitalize(manufacturer) + " " + model;
    }

    /**
     * Country of the network, else of the SIM, else of the locale, in upper case.
     */
    public static String getCountryIso(Context context) {
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = null;
        // When the service is null, the lookup falls straight through to the locale.
        if (telephony != null) {
            iso = telephony.getNetworkCountryIso();
            if (TextUtils.isEmpty(iso)) iso = telephony.getSimCountryIso();
        }
        // The locale's country can be empty, and the result is then empty too.
        if (TextUtils.isEmpty(iso)) iso = Locale.getDefault().getCountry();
        // Example: network "fr" gives "FR"; Locale.US keeps the conversion the same whatever the
        // device language.
        return iso.toUpperCase(Locale.US);
    }

    public static void copyToClipboard(Context context, String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip carries only the plain text, with no label.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    public static void showKeyboard(View view) {
        // Focus comes first because the input method shows only for the focused view;
        // SHOW_IMPLICIT marks the request as not made directly by the user.
        view.requestFocus();
        final InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showToast(Context context, int duration, int resId) {
        // duration goes straight to Toast, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, resId, duration).show();
    }

    public static Point getDisplaySize(WindowManager windowManager) {
        final Point size = new Point();
        // getRealSize gives the full display size, including the areas the system bars take.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M the overlay permission is granted at install; the short circuit also
        // keeps Settings.canDrawOverlays, which was added in M, from being called on older
        // releases.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Pixels to density-independent units.
     */
    public static int convertDimension(float pixels) {
        // Example: 300 pixels at density 2.0 give 150; the density comes from the system
        // resources, not from a context.
        return Math.round(pixels / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Draws the root view of the app's current window, or null when the context has none.
     */
    public static Bitmap takeScreenshot(Context context) {
        // Only an Activity has a window to draw; any other context gives null.
        if (!(context instanceof android.app.Activity)) return null;
        final View root = ((android.app.Activity) context).getWindow().getDecorView().getRootView();
        // A view not yet laid out has zero size, which Bitmap.createBitmap rejects.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Puts the text where the platform shows it: the sub text from Nougat on, else the content
     * info.
     */
    public static void setContentInfo(NotificationCompat.Builder builder, CharSequence text) {
        // AppInfo.useSubText picks the field, and the text goes into only one of them.
        if (AppInfo.useSubText()) {
            builder.setSubText(text);
        } else {
            builder.setContentInfo(text);
        }
    }

    public static Drawable getIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static Bitmap getLargeIcon(Context context) {
        final Drawable icon = getIcon(context);
        // A BitmapDrawable's own bitmap is returned directly.
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables without an intrinsic size report -1; the minimum of one pixel keeps
        // createBitmap from rejecting the size, so a -1 by -1 icon is drawn into a 1 by 1 bitmap.
        final int width = Math.max(1, icon.getIntrinsicWidth());
        final int height = Math.max(1, icon.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, because a drawable paints only within them.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Loads a class by name; a name starting with a dot is taken in the given package. Returns
     * null when there is no such class.
     */
    public static Class<?> classForName(String name, String packageName) {
        if (TextUtils.isEmpty(name)) return null;
        // Example: ".ui.Main" with package "app.call" loads "app.call.ui.Main"; a name without a
        // leading dot is loaded as given.
        final String className = name.startsWith(".") ? packageName + name : name;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Lays the container over the host view, in the host's parent and with its size.
     */
    public static void addView(ViewGroup container, View host) {
        // Producers call it from their own threads; views change on the main thread only.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // The same call is posted through the host view and runs again from the start on the
            // main thread.
            host.post(() -> addView(container, host));
            return;
        }
        final ViewParent parent = host.getParent();
        // Returns when the host has no ViewGroup parent, or when the container already sits in
        // that parent, so repeated calls add the container only once.
        if (!(parent instanceof ViewGroup) || container.getParent() == parent) return;
        final ViewGroup hostParent = (ViewGroup) parent;
        // A view can have only one parent, so the container is first taken out of any other
        // parent.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        final ViewGroup.LayoutParams hostParams = host.getLayoutParams();
        // The copy takes only the host's width and height; a host without layout params gives a
        // container that fills the parent.
        final ViewGroup.LayoutParams params = hostParams != null
                ? new ViewGroup.LayoutParams(hostParams)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Example: a host at index 2 puts the container at index 3, right after the host and drawn
        // above it.
        hostParent.addView(container, hostParent.indexOfChild(host) + 1, params);
    }

    /**
     * Short label of an object for log lines, such as "VideoConsumerView@1a2b3c".
     */
    public static String describe(Object object) {
        if (object == null) return "null";
        // identityHashCode keeps the label stable for objects that override hashCode.
        return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
