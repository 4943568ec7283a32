/*
 * Acts as the process-wide entry point to a native real-time communication engine: it loads the
 * native library, creates the feature modules, drives a connection state machine, and receives
 * every engine callback through the jni_ methods. An app calls init once, then instance(), then
 * connect with a user builder. connect validates the builder, moves status to CONNECTING and
 * starts the native connection. Native events in jni_eventCB then trigger authentication,
 * CONNECTED, retries or teardown. Status changes, errors and feature events are posted on the
 * shared EventBus. Most callbacks are synchronized on this instance, so they run one at a time
 * with each other and with teardownInternal.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Keep;

import app.call2.CallListener;
import app.call2.CallbackHolder;
import app.call2.DataChannel;
import app.call2.EngineModule;
import app.call2.MeetingPointManager;
import app.call2.PresenceManager;
import app.call2.RequestTracker;
import app.call2.RosterModule;
import app.call2.User;
import app.call2.User.ExternalUser;
import app.call2.User.ExternalUser.ExternalUserBuilder;
import app.call2.User.InternalUser;
import app.call2.User.InternalUser.InternalUserBuilder;
import app.call2.User.RegistrationState;
import app.call2.User.SixDigitsUser;
import app.call2.User.SixDigitsUser.SixDigitsUserBuilder;
import app.call2.User.UserBuilder;
import app.call2.User.UserHandler;

import app.eventbus.EventBus;
import datachannel.events.DataChannelAckEvent;
import presence.events.RosterEvent;

import app.util.AppInfo;
import app.util.FieldFormat;
import app.util.Logger2;
import app.util.Permission;
import app.call2.core.util.TableFormatter;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.ProgressivexEvent;
import net.midanex.sdk.event.call.ProgressivexStopEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import app.util.BitmapUtils;
import app.util.Preconditions;
import app.call.ErrorReporter;

@Keep
public final class Rtcc {
	/**
	 * Compared in jni_eventCB against the count of consecutive server-unreachable events; the
	 * counter is reset by connect and by a successful SIP event.
	 */
	private static final int MAX_CONNECTION_RETRY_COUNT = 100; // Max number of connection retries before disconnecting to save battery
	/**
	 * Byte limit that compressYuvToJpeg tries to stay under by lowering JPEG quality step by step.
	 */
	private static final int MAX_JPEG_SIZE = 1000000;
	public static final Permission[] REQUIRED_PERMISSIONS = new Permission[] { Permission.INTERNET };
	public static int VERSION_CODE = 40600000;
	public static String VERSION_NAME = "4.6.0";
	private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.ENGINE);
	@SuppressLint("StaticFieldLeak")
	private static volatile Rtcc instance;
	/**
	 * Volatile because native callback threads, the teardown thread and app threads all read it;
	 * it is changed only through updateStatus, which also posts each change.
	 */
	public volatile Status status = Status.IDLE;
	public final EventBus bus;
	public final Context context;

	static {
		Log.i("Rtcc", String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Mucl:%d, Type:%s", //
				VERSION_NAME + "", //
				VERSION_CODE, //
				"2021-10-04 08:58:36 UTC", //
				"9f66fce", //
				6585149, //
				"release"));
	}

	/**
	 * The modules are created once in the constructor with listeners that do nothing, and they
	 * live as long as this instance.
	 */
	private final RosterModule rosterModule;
	private final PresenceManager presenceModule;
	private final DataChannel dataChannelModule;
	private final MeetingPointManager meetingPointModule;
	private final CallbackHolder statsModule;
	private final EngineModule utilsModule;
	private final RequestTracker acdModule;
	private final CallListener callModule;
	/**
	 * Set by connect and cleared by teardownInternal, so it is null while idle.
	 */
	public User user;

	private final Bundle extras = new Bundle();
	private final NativeBridge nativeInterface;
	/**
	 * Counts server-unreachable events since the last connect or SIP success.
	 */
	private int connectionRetryCount;
	/**
	 * Reason recorded by disconnect(Error) or teardown(Error) and read once by teardownInternal,
	 * which posts it (or DISCONNECTED if null) and then clears it.
	 */
	private Error pendingDisconnectionReason;
	public boolean isInBackground = false;

	/**
	 * Keeps only the application context, so the static instance does not hold an Activity. A
	 * missing permission or native library fails construction, because loadLibrary rethrows a
	 * RuntimeException. The listener is added so later level changes on the NATIVE log category
	 * reach the engine, and the last two lines push the current level once, because the listener
	 * reacts only to changes.
	 */
	public Rtcc(Context context, NativeBridge nativeInterface, EventBus bus) throws RuntimeException {
		this.context = context.getApplicationContext();
		this.nativeInterface = nativeInterface;
		this.bus = bus;
		// Check //
		Preconditions.checkPermissions(log, context, Rtcc.class.getSimpleName(), REQUIRED_PERMISSIONS);
		// Load native library //
		loadLibrary();
		// Instantiate modules //
		rosterModule = new RosterModule(this, RosterModule.RosterListener.EMPTY);
		presenceModule = new PresenceManager(this, PresenceManager.PresenceListener.EMPTY);
		dataChannelModule = new DataChannel(this, DataChannel.ExecutorHolder.INSTANCE);
		meetingPointModule = new MeetingPointManager(this, MeetingPointManager.MeetingPointListener.EMPTY);
		statsModule = new CallbackHolder(this, CallbackHolder.Callback.DEFAULT);
		utilsModule = new EngineModule(EngineModule.EngineCallback.DEFAULT);
		acdModule = new RequestTracker(this, RequestTracker.NoOp.INSTANCE);
		callModule = new CallListener(this, CallListener.NoOpListener.DEFAULT);
		// Native logger //
		Logger2 logger = Logger2.forCategory(Logger2.LogCategory.NATIVE);
		// Forward native logger level changes //
		Logger2.LevelListener listener = new Logger2.LevelListener() {
			@Override public void onLevelChanged(final Logger2 logger, final int newLevel) {
				nativeInterface.nSetLoggerLevel(newLevel);
			}
		};
		// The listener list is created on first use, so this check keeps an existing list and its
		// other listeners.
		if (logger.levelListeners == null) {
			logger.levelListeners = new ArrayList<>();
		}
		logger.levelListeners.add(listener);
		// Initial level sync //
		int code = Logger2.forCategory(Logger2.LogCategory.NATIVE).level;
		this.nativeInterface.nSetLoggerLevel(code);
	}

	/**
	 * Runs only from jni_eventCB when the speed test succeeds while CONNECTING. It sends the
	 * engine the user's credentials together with a persistent device id and a device type. The
	 * native call is chosen by the concrete User subclass. Any other subclass is only logged, so
	 * no authentication request is sent.
	 */
	private void authenticate() {
		// Compute device id (random and persisted) //
		final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		int id = preferences.getInt("ID", -1);
		// The stored id must lie in 0 to 46655 (36 cubed). A missing value (-1) or an out-of-range
		// value is replaced by a new random id in that range and saved.
		if (id < 0 || id >= 36 * 36 * 36) {
			id = new SecureRandom().nextInt(36 * 36 * 36);
			preferences.edit().putInt("ID", id).apply();
		}
		// Compute device type from the smallest screen side in dp //
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getRealMetrics(displayMetrics);
		// Both values are the smaller pixel side. Dividing by density gives density-independent
		// pixels, so the variable named screenInches actually holds dp.
		int screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int screenHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		float screenInches = Math.min(screenWidth / displayMetrics.density, screenHeight / displayMetrics.density);
		// A smallest side of at least 600 dp gives type 5, anything smaller gives type 6. Example:
		// 1080 px at density 3.0 is 360 dp, so the type is 6.
		int type = screenInches >= 720 || screenInches >= 600 ? 5 : 6;
		// Extract user data //
		String appId = user.appId;
		final int attempts = user.attempts;
		// Authenticate according to the user type //
		if (user instanceof InternalUser) {
			// The token is replaced by asterisks in the log. Only appId and suffix values are
			// logged as given.
			String token = ((InternalUser) user).token;
			if (log.debugEnabled) log.debug("authenticateInternal(appid=%s, token=%s, type=%s, id=%d)", appId, "***", BitmapUtils.authTypeName(type), id);
			nativeInterface.nAuthenticateInternal(appId, token, type, id, attempts);
		} else if (user instanceof SixDigitsUser) {
			String uid = ((SixDigitsUser) user).pin;
			String suffix = ((SixDigitsUser) user).suffix;
			if (log.debugEnabled) log.debug("authenticateSixDigits(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appId, "***", suffix, BitmapUtils.authTypeName(type), id);
			nativeInterface.nAuthenticateSixDigits(appId, uid, suffix, type, id, attempts);
		} else if (user instanceof ExternalUser) {
			String uid = ((ExternalUser) user).uid;
			String suffix = ((ExternalUser) user).suffix;
			if (log.debugEnabled) log.debug("authenticateExternal(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appId, uid, suffix, BitmapUtils.authTypeName(type), id);
			nativeInterface.nAuthenticateExternal(appId, uid, suffix, type, id, attempts);
		} else {
			log.error("authenticate() error: Unknown user " + user);
		}
	}

	// Called from native code
	@Keep
	public static byte[] jni_convertYuvToJpeg(byte[] yuvData, int width, int height, int padding) { // NV21 stands for YUV 4:2:0
		// Converts a planar YUV 4:2:0 frame into NV21 and then into a JPEG no larger than
		// MAX_JPEG_SIZE where quality allows. The target buffer is sized from padding rather than
		// width, so a padded row stride gets room for its full planes.
		int NV21SIZE = padding * height * 3 / 2;
		byte[] NV21 = new byte[NV21SIZE];
		YUV420toNV21(yuvData, NV21, width, height);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		YuvImage image = new YuvImage(NV21, ImageFormat.NV21, width, height, null);
		return compressYuvToJpeg(image, MAX_JPEG_SIZE);
	}

	// Called from native code
	@Keep
	public static String jni_getHap(int i) {
		// Returns null when no user is connected. Otherwise it builds the URL from the user's
		// appSecret and the number given by the engine, then fetches it with a blocking OkHttp
		// call, so it must run off the main thread. Full bodies are logged only when debug logging
		// is on.
		final User _user = instance().user();
		if (_user == null) { return null; }
		final String url = generateHapFromUserInput(_user.appSecret, i);
		try {
			final HttpLoggingInterceptor httpLogger = new HttpLoggingInterceptor();
			httpLogger.level(log.debugEnabled ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
			final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(httpLogger).build();
			final Request request = new Request.Builder().url(url).build();
			final Response response = client.newCall(request).execute();
			// On success the body is also scanned for the local address, which is stored as the
			// user's sessionId before the body is returned to native code. A non-2xx reply or an
			// IOException returns null.
			if (response.isSuccessful()) {
				final String body = response.body().string();
				response.body().close();
				detectIpAddress(body);
				return body;
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			log.error("Error getHap(%s) %s", url, e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Captures the first quoted addr value inside a local element. The match is lazy, so it stops
	 * at the first closing quote.
	 */
	private static final Pattern PATTERN_IP = Pattern.compile("<local.+addr=\"(.+?)\".*/>");

	// Called from native code
	@Keep
	public static String jni_getLocalIp() {
		Inet4Address address3G = null;
		Inet4Address addressWiFi = null;
		try {
			final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				final NetworkInterface iface = en.nextElement();
				final String name = iface.getName();
				if (TextUtils.isEmpty(name)) { continue; }
				final Enumeration<InetAddress> ips = iface.getInetAddresses();
				while (ips.hasMoreElements()) {
					final InetAddress inetAddress = ips.nextElement();
					if (!(inetAddress instanceof Inet4Address)) { continue; }
					if (name.startsWith("wlan")) {
						addressWiFi = (Inet4Address) inetAddress;
					} else if (name.startsWith("rmnet")) {
						address3G = (Inet4Address) inetAddress;
					}
				}
			}
		} catch (SocketException e) {
			if (log.errorEnabled) Log.e(log.tag, "getLocalIp()", e);
		}
		return addressWiFi != null ? addressWiFi.getHostAddress() : address3G != null ? address3G.getHostAddress() : "127.0.0.1";
	}

	/**
	 * Loads libRtcc.so synchronously. On success it also starts a background scan of the APK that
	 * only logs a warning and never fails. On failure it replaces the link error with a
	 * RuntimeException that describes the native library directories.
	 */
	private void loadLibrary() {
		try {
			log.info("Loading Rtcc native library [libRtcc.so] for process pid=%d", android.os.Process.myPid());
			System.loadLibrary("Rtcc");
			// Check in the background that every packaged ABI ships the same libraries
			Runnable ping = new Runnable() {
				@Override public void run() {
					Context context = Rtcc.this.context;
					ZipFile f = null;
					try {
						// If the APK cannot be opened, the check is silently skipped.
						f = new ZipFile(context.getApplicationInfo().sourceDir);
					} catch (IOException e) {
						return;
					}
					// First, list all files
					Set<String> all = new HashSet<>();
					Map<String, Set<String>> availableAbis = new HashMap<>();
					for (Enumeration<? extends ZipEntry> entries = f.entries(); entries.hasMoreElements(); ) {
						final ZipEntry entry = entries.nextElement();
						String entryName = entry.getName();
						if (entryName.startsWith("lib/")) {
							File file = new File(entryName);
							String abi = file.getParentFile().getName();
							if (!availableAbis.containsKey(abi)) { availableAbis.put(abi, new HashSet<String>()); }
							String lib = file.getName();
							availableAbis.get(abi).add(lib);
							all.add(lib);
						}
					}
					// Make sure all abis match
					Set<Set<String>> uniqueAbis = new HashSet<>(availableAbis.values());
					if (uniqueAbis.size() > 1) {
						// Show problematic abis and list their libs, sorted lexicographically, and all available libs
						ArrayList<String> abis = new ArrayList<>(availableAbis.keySet());
						Collections.sort(abis);
						final String[][] rows = new String[abis.size()][];
						for (int i = 0; i < abis.size(); i++) {
							String abi = abis.get(i);
							List<String> libs = new ArrayList<>(availableAbis.get(abi));
							Collections.sort(libs);
							// A library is missing for an ABI if it appears in any other ABI but
							// not this one. Example: arm64 has {a, b} and armv7 has {a}, so the
							// armv7 row lists b as missing.
							List<String> missings = new ArrayList<>(all);
							missings.removeAll(libs);
							Collections.sort(missings);
							rows[i] = new String[] { abi, libs.toString(), missings.toString() };
						}
						final String[] headers = new String[] { "ABI", "Libs packaged in apk", "Libs missing" };
						final String table = TableFormatter.format(headers, rows);
						final String message = "Some libraries are missing from supported ABIs!\n" + table;
						Logger2.forCategory(Logger2.LogCategory.ENGINE).warn(message);
					}
				}
			};
			// Runs on the shared AsyncTask executor, so reading the APK does not block
			// construction.
			AsyncTask.execute(ping);
		} catch (UnsatisfiedLinkError e) {
			// The message names the native library directory, its contents, the sibling ABI
			// directories and their files, and it ends with packaging hints to help find an ABI
			// mismatch.
			String nativeLibPath = context.getApplicationInfo().nativeLibraryDir;
			File nativeLibDir = new File(nativeLibPath);
			StringBuilder b = new StringBuilder("Unable to load Rtcc native library [libRtcc.so] from [" + nativeLibPath + "]");
			b.append('\n');
			String[] currentAbi = nativeLibDir.list();
			b.append("Bucket [").append(nativeLibDir.getName()).append("] is ");
			if (currentAbi == null) {
				b.append("empty");
			} else {
				b.append("forced by ").append(Arrays.toString(currentAbi));
			}
			File[] allLibs = nativeLibDir.getParentFile().listFiles();
			if (allLibs != null && allLibs.length > 1) {
				b.append("\nAvailable ABI buckets: [");
				for (int i = 0; i < allLibs.length; i++) {
					File alib = allLibs[i];
					b.append(alib.getName()).append(" -> ").append(Arrays.toString(alib.list()));
					if (i < allLibs.length - 1) { b.append(", "); }
				}
				b.append("]");
			}
			b.append("\nPlease consider ABI filtering solutions: [packagingOptions], [APK splits] or [abiFilters]");
			final RuntimeException cause = new RuntimeException(b.toString());
			// The cause is attached after it is reported, and the exception is rethrown so
			// construction fails.
			ErrorReporter.report(cause);
			cause.initCause(e);
			throw cause;
		}
	}

	/**
	 * Starts an orderly disconnect: it stores the reason, moves to DISCONNECTING and asks the
	 * engine to disconnect. Cleanup does not happen here; it runs when jni_eventCB receives the
	 * native DISCONNECTED event while DISCONNECTING and calls teardown().
	 */
	private void disconnect(final Error reason) {
		pendingDisconnectionReason = reason;
		updateStatus(Status.DISCONNECTING);
		nativeInterface.nDisconnect();
	}

	/**
	 * Sets the reason before tearing down, so teardownInternal posts this reason instead of the
	 * generic DISCONNECTED error.
	 */
	private void teardown(final Error reason) {
		pendingDisconnectionReason = reason;
		teardown();
	}

	/**
	 * Status changes at once, but the cleanup runs on a new thread. Because teardownInternal is
	 * synchronized, that thread waits until the current synchronized callback on this instance
	 * returns.
	 */
	private void teardown() {
		updateStatus(Status.DISCONNECTING);
		// Tear down on a separate thread //
		new Thread(new Runnable() { @Override public void run() { teardownInternal(); } }).start();
	}

	/**
	 * Ends the native session and unlinks and resets the user. It then releases any call, clears
	 * meeting points, cancels the ACD request, posts the reason and finally moves to IDLE. The
	 * reason is read before the IDLE check, and a second teardown that arrives after the first has
	 * finished returns at that check without posting again.
	 */
	private synchronized void teardownInternal() {
		final Error reason = pendingDisconnectionReason;
		if (status == Status.IDLE) { return; }
		nativeInterface.nDisconnectEnd();
		// Reset user //
		if (user != null) {
			user.rtcc = null;
			user.registrationState = RegistrationState.NOT_REGISTERED;
			user = null;
		}
		// Delete call //
		if (callModule.call != null) {
			callModule.call.release();
		}
		// Cleanup //
		meetingPointModule.meetingPoints.clear();
		acdModule.cancel();
		// Inform disconnection //
		bus.post(reason == null ? Error.DISCONNECTED : reason);
		// The reason is cleared before the IDLE status is posted, so the next connection starts
		// without a stale reason. Listeners receive the error event before the IDLE status.
		pendingDisconnectionReason = null;
		updateStatus(Status.IDLE);
	}

	/**
	 * Does nothing when the status is unchanged, so repeated requests for the same state post only
	 * one event. Only NETWORK_LOST has a side effect, which is cancelling the pending ACD request.
	 */
	private void updateStatus(final Status newStatus) {
		if (status != newStatus) {
			status = newStatus;
			switch (status) {
			case NETWORK_LOST:
				acdModule.cancel();
				break;
			case IDLE:
			case CONNECTING:
			case CONNECTED:
			case DISCONNECTING:
				break;
			}
			bus.post(newStatus);
		}
	}

	/**
	 * Keeps the Y plane and interleaves the two quarter-size chroma planes, taking the third plane
	 * first and the second plane next. Example: for a 4x2 frame y_len is 8 and k is 10, so
	 * output[8]=input[10], output[9]=input[8], output[10]=input[11] and output[11]=input[9].
	 */
	private static byte[] YUV420toNV21(byte[] input, byte[] output, int width, int height) {
		if (output == null) { output = new byte[input.length]; }
		int y_len = width * height;
		// k is the start of the third plane: the Y size plus one quarter of it.
		int k = y_len + y_len / 4;
		System.arraycopy(input, 0, output, 0, y_len);
		for (int i = 0; i < y_len / 4; i++) {
			output[y_len + 2 * i + 1] = input[y_len + i];
			output[y_len + 2 * i] = input[k + i];
		}
		return output;
	}

	/**
	 * Tries JPEG quality 80, 70, 60 and so on down to 10, stopping at the first result smaller
	 * than size. Starting compress at size forces the first try. If even quality 10 stays too
	 * large, that last, largest-allowed attempt is returned anyway, so the limit is a target
	 * rather than a guarantee.
	 */
	private static byte[] compressYuvToJpeg(YuvImage image, int size) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 80, compress = size; i > 5 && compress >= size; i -= 10) {
			try {
				baos.flush();
				baos.reset();
			} catch (IOException e) {
				if (log.errorEnabled) Log.e(log.tag, "[yuvimage] error compressing to jpeg");
			}
			// Clearing the stream before each try keeps only the latest attempt, so the size check
			// and the returned bytes both refer to the current quality.
			image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), i, baos);
			compress = baos.size();
		}
		return baos.toByteArray();
	}

	/**
	 * Returns null for empty input, for no match, or when instance() throws because init was not
	 * called. On a match the captured address is stored as the current user's sessionId (if a user
	 * exists) and then returned.
	 */
	private static String detectIpAddress(String xarg)  {
		if (!TextUtils.isEmpty(xarg)) {
			// Newlines are turned into spaces because the pattern's dots do not match line breaks,
			// so an element that spans lines would not be found otherwise.
			xarg = xarg.replaceAll("\n", " ");
			final Matcher matcher = PATTERN_IP.matcher(xarg);
			if (matcher.find()) {
				try {
					final String ip = matcher.group(1);
					final User user = Rtcc.instance().user();
					if (user != null) {
						user.sessionId = ip;
					}
					return ip;
				} catch (IllegalStateException ignore) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The {#} marker is replaced with the number the engine gives to jni_getHap.
	 */
	private static final String HAP_DEFAULT = "https://hap{#}.midanex.net/v3/rtcc/mobile/";
	private static final String HAP_PATTERN = "{#}";

	/**
	 * Builds the request URL by putting the number into the template and appending the user's
	 * parameters. Example: winner 2 and parameters "//a/b" give the template with hap2 followed by
	 * "a/b", because leading slashes are dropped so the path does not get a double slash. Null or
	 * empty parameters leave the base URL unchanged.
	 */
	private static String generateHapFromUserInput(String parameters, int winner) {
		// Replace HAP number
		String hap = HAP_DEFAULT.replace(HAP_PATTERN, String.valueOf(winner));
		// Proxy parameters if any
		if (!TextUtils.isEmpty(parameters)) {
			hap += parameters.replaceAll("^/+", "");
		}
		return hap;
	}

	/**
	 * Thread-safe lazy creation: the outer check skips locking once the instance exists, and the
	 * inner check inside the class lock stops two racing threads from building two engines. Later
	 * calls with another context are ignored.
	 */
	public static void init(final Context context) {
		Objects.requireNonNull(context, "[context] parameter must not be null");
		if (instance == null) {
			synchronized (Rtcc.class) {
				if (instance == null) {
					instance = new Rtcc(context, NativeBridge.DEFAULT, new EventBus(Looper.getMainLooper()));
				}
			}
		}
	}

	/**
	 * Throws instead of returning null, so a missing init call fails at the first use.
	 */
	public static Rtcc instance() {
		if (instance == null) { throw new AssertionError("Rtcc.init(Context) must be called before!"); }
		return instance;
	}

	/**
	 * Creates the pending ACD request on the first queue update and then updates its position and
	 * queue length. The same object is posted each time, so listeners see a mutable request rather
	 * than a snapshot.
	 */
	@Keep
	public synchronized void jni_acdQueueCB(final int index, final int length) {
		log.debug("acdPositionCB(index=%d, length=%d)", index, length);
		final RequestTracker acdModule = this.acdModule;
		if (acdModule.pending == null) {
			acdModule.pending = new RequestTracker.Request();
		}
		final RequestTracker.Request queueInfo = acdModule.pending;
		queueInfo.index = index;
		queueInfo.length = length;
		acdModule.rtcc.bus().post(new AcdQueueEvent(acdModule.pending));
	}

	/**
	 * Marks the pending request as ready with the uid returned by the engine, creating the request
	 * first if no queue update came before.
	 */
	@Keep
	public synchronized void jni_acdReadyCB(final String winner) {
		log.debug("acdReadyCB(uid=%s)", winner);
		final RequestTracker acdModule = this.acdModule;
		if (acdModule.pending == null) {
			acdModule.pending = new RequestTracker.Request();
		}
		final RequestTracker.Request queueInfo = acdModule.pending;
		queueInfo.ready = true;
		queueInfo.uid = winner;
		acdModule.rtcc.bus().post(new AcdReadyEvent(acdModule.pending));
	}

	/**
	 * Applies the speaker flag only when a call exists; otherwise the precondition check logs it
	 * and the flag is dropped.
	 */
	@Keep
	public synchronized void jni_audioCB(final boolean speaker) {
		log.debug("audioCB(start=%b)", speaker);
		if (Preconditions.checkCallExists(log, callModule.call)) {
			callModule.updateAudio(speaker);
		}
	}

	/**
	 * Stores the frame length in ms on the active call's audio module; it is ignored when no call
	 * exists.
	 */
	@Keep
	public synchronized void jni_audioFrameLengthCB(final int lengthMs) {
		log.debug("audioFrameLengthCB(frameLength=%d)", lengthMs);
		if (Preconditions.checkCallExists(CallListener.LOG, callModule.call)) {
			callModule.call.audioModule.bufferSize = lengthMs;
		}
	}

	@Keep
	public synchronized void jni_audioFrequencyCB(final int freqHz) {
		log.debug("audioFrequencyCB(frequency=%d)", freqHz);
		if (Preconditions.checkCallExists(CallListener.LOG, callModule.call)) {
			callModule.call.audioModule.sampleRate = freqHz;
		}
	}

	/**
	 * Logs each known event code in its own way, then forwards the raw code, call id, parameter
	 * and string to the call module. Codes that are not listed are only logged and never
	 * forwarded.
	 */
	@Keep
	public synchronized void jni_callCB(final int evt, final int callId, final int from, final String uid) {
		switch (evt) {
		case 28928:
		case 29440:
			log.debug("callCB(cmd=%s, callId=%d, param=%x, string=%s)", BitmapUtils.callCommandName(evt), callId, from, uid);
			callModule.onCallEvent(evt, callId, from, uid);
			break;
		case 24832:
			String role;
			// The parameter is turned into a role name for the log line only, and the raw value is
			// what gets forwarded.
			switch (from) {
			case 65535: role = "PHONE"; break;
			case 65534: role = "HOST"; break;
			case 65533: role = "ATTENDEE"; break;
			case 65531: role = "SIX_DIGITS"; break;
			default: role = null;
			}
			log.debug("callCB(cmd=%s, callId=%d, param=%s, string=%s)", BitmapUtils.callCommandName(evt), callId, role, uid);
			callModule.onCallEvent(evt, callId, from, uid);
			break;
		case 29187:
			callModule.onCallEvent(evt, callId, from, uid);
			log.warn("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", evt, callId, from, uid);
			break;
		case 29952:
			callModule.onCallEvent(evt, callId, from, uid);
			break;
		default:
			log.warn("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", evt, callId, from, uid);
		}
	}

	/**
	 * Synchronizing on the module as well as on this instance means posting waits for any other
	 * code that holds the module's lock.
	 */
	@Keep
	public synchronized void jni_dataChannelAckCB(final int channel, final int msgseq, final String uid) {
		if (log.debugEnabled) log.debug("dataChannelAckCB(id=%d, flag=%d, uid=%s)", channel, msgseq, uid);
		final DataChannel dataChannelModule = this.dataChannelModule;
		synchronized (dataChannelModule) {
			dataChannelModule.rtcc.bus.post(new DataChannelAckEvent(dataChannelModule, channel, msgseq, uid));
		}
	}

	/**
	 * Posts out-of-band channel data with its channel and sender uid. The payload is turned into
	 * text only when debug logging is on.
	 */
	@Keep
	public synchronized void jni_dataChannelCB(final int channel, final String uid, final byte[] data) {
		if (log.debugEnabled) log.debug("dataChannelCB(id=%d, uid=%s, payload=%s)", channel, uid, DataChannel.toText(data));
		final DataChannel dataChannelModule = this.dataChannelModule;
		synchronized (dataChannelModule) {
			dataChannelModule.rtcc.bus.post(new DataChannelOutOfBandEvent(dataChannelModule, channel, uid, data));
		}
	}

	@Keep
	public synchronized void jni_dataChannelInBandCB(final byte[] data) {
		if (log.debugEnabled) log.debug("dataChannelInbandCB(payload=%s)", DataChannel.toText(data));
		final DataChannel dataChannelModule = this.dataChannelModule;
		synchronized (dataChannelModule) {
			dataChannelModule.rtcc.bus.post(new DataChannelInBandEvent(dataChannelModule, data));
		}
	}

	/**
	 * Handles engine state events and drives the status machine. The parameter names below are
	 * used only in the log, and the second switch holds the actions.
	 */
	@Keep
	public void jni_eventCB(final int evt, final int from, final String uid) {
		synchronized (this) {
			switch (evt) {
			case 4352:
				String param;
				switch (from) {
				case 4368: param = "DISCONNECTED"; break;
				case 4384: param = "CONNECTED"; break;
				case 4432: param = "SERVERUNREACHABLE"; break;
				case 4448: param = "AUTHENTICATED"; break;
				case 4519: param = "SPEEDTEST_OK"; break;
				case 4515: param = "HAP_ERROR"; break;
				case 4516: param = "SPEEDTEST_ERROR"; break;
				case 4544: param = "SIP_OK"; break;
				case 4545: param = "SIP_NOK"; break;
				default: param = null;
				}
				log.debug("eventCB(cmd=%s, param=%s, string=%s) status=%s", BitmapUtils.eventCommandName(evt), param, uid, status);
				switch (from) {
				case 4368: // DISCONNECTED
					// A native disconnect means different things by state: while CONNECTING it is
					// a failed connection and tears down with NETWORK_ERROR; while CONNECTED it
					// only marks NETWORK_LOST and keeps the session; while DISCONNECTING it
					// completes the orderly disconnect begun by disconnect(Error).
					switch (status) {
					case CONNECTING: teardown(Error.NETWORK_ERROR); break;
					case CONNECTED: updateStatus(Status.NETWORK_LOST); break;
					case DISCONNECTING: teardown(); break;
					default: break;
					}
					break;
				case 4384: // CONNECTED
					// Linking the user here is what disconnect() later checks to decide between a
					// native disconnect and a direct teardown while CONNECTING.
					user.rtcc = this;
					break;
				case 4432: // SERVERUNREACHABLE
					// Post-increment compares the old value, so after a reset the 102nd
					// unreachable event in a row sees 101 > 100 and gives up. Earlier events only
					// log the count.
					if (connectionRetryCount++ > MAX_CONNECTION_RETRY_COUNT) {
						if (log.infoEnabled) Log.i(log.tag, "Maximum connection retry count reached, disconnecting to preserve battery.");
						teardown(Error.NETWORK_ERROR);
					} else {
						log.info("Connection retry count = " + connectionRetryCount);
					}
					break;
				case 4448: // AUTHENTICATED
					break;
				case 4519: // SPEEDTEST_OK
					// Authentication is sent only during the first connect, so a speed-test result
					// in any other state is ignored.
					if (status == Status.CONNECTING) { authenticate(); }
					break;
				case 4515: // HAP_ERROR
				case 4516: // SPEEDTEST_ERROR
					teardown(Error.NETWORK_ERROR);
					break;
				case 4544: // SIP_OK
					// The early return skips everything, including the retry reset, so a
					// disconnect in progress cannot be turned back into CONNECTED.
					if (status == Status.DISCONNECTING) { return; } // Ignore if disconnecting
					connectionRetryCount = 0; // Reset connection retry
					if (status != Status.CONNECTED) { updateStatus(Status.CONNECTED); }
					// A display name sent by the server overrides the local one
					if (user != null) {
						// The uid argument carries a display name here. A non-empty value replaces
						// the local name; otherwise the local name is synced.
						if (!TextUtils.isEmpty(uid)) {
							log.info("Overriding display name: " + uid);
							user.setDisplayName(uid);
						} else {
							user.syncDisplayName();
						}
					}
					break;
				case 4545: // SIP_NOK
					// Unlike the native disconnect case, this goes through the orderly disconnect,
					// so cleanup waits for the native DISCONNECTED event.
					disconnect(Error.NETWORK_ERROR);
					break;
				default:
					log.warn("eventCB(cmd=%s, param=%x, string=%s) status=%s Unknown param", BitmapUtils.eventCommandName(evt), from, uid, status);
					// Returns rather than breaking, which leaves the outer switch without further
					// work.
					return;
				}
				break;
			case 4608:
				log.debug("eventCB(cmd=%s, param=%x, string=%s) error=%s", BitmapUtils.eventCommandName(evt), from, uid, Error.BAD_CREDENTIALS.name(), status);
				// Starts the native disconnect with BAD_CREDENTIALS as the reason and then starts
				// the teardown at once without waiting for the native event. Because teardown()
				// does not reset the reason, BAD_CREDENTIALS is what gets posted.
				disconnect(Error.BAD_CREDENTIALS);
				teardown();
				break;
			case 5376:
				log.debug("eventCB(cmd=%s, param=%x, string=%s) status=%s", BitmapUtils.eventCommandName(evt), from, uid, status);
				break;
			default:
				log.warn("eventCB(cmd=%x, param=%x, string=%s) status=%s Unknown cmd", evt, from, uid, status);
			}
		}
	}

	/**
	 * Floor updates reach the call's stats collector only while a call exists and are dropped
	 * otherwise.
	 */
	@Keep
	public synchronized void jni_floorCB(final int[] floor) {
		if (log.debugEnabled) log.debug("floorCB(%s)", Arrays.toString(floor));
		if (callModule.call != null) {
			callModule.call.statsCollector.onFloorChanged(floor);
		}
	}

	/**
	 * Decodes a JPEG frame and applies the rotation that BitmapUtils reads from its data, but only
	 * for 90, 180 or 270 degrees. The bitmap is posted with flag 1, while jni_progressivexCB posts
	 * with 0. A frame that cannot be decoded is dropped without an event.
	 */
	@Keep
	public synchronized void jni_jpegAvailable(byte[] data) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		int angle = BitmapUtils.jpegRotation(data);
		if (bitmap != null && (angle == 90 || angle == 180 || angle == 270)) {
			Bitmap src = bitmap;
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			src = Bitmap.createScaledBitmap(src, src.getWidth(), src.getHeight(), true);
			bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
		if (bitmap != null) {
			if (callModule.call != null) {
				callModule.call.screenshareModule.setReceiving(true);
			}
			bus.post(new ProgressivexEvent(bitmap, 1));
		}
	}

	/**
	 * Sends meeting point events to the status handler or the control handler by their category
	 * code. Unknown categories are only logged.
	 */
	@Keep
	public synchronized void jni_meetingpointCB(final int type, final int evt, final Object data) {
		switch (type) {
		case 12288:
			log.debug("meetingpointCB(cmd=%s, param=%s, data=%s)", BitmapUtils.meetingPointCommandName(type), BitmapUtils.meetingPointStatusName(evt), String.valueOf(data));
			meetingPointModule.handleStatus(evt, data);
			break;
		case 12304:
			log.debug("meetingpointCB(cmd=%s, param=%s, data=%s)", BitmapUtils.meetingPointCommandName(type), BitmapUtils.meetingPointControlName(evt), String.valueOf(data));
			meetingPointModule.handleControl(evt, data);
			break;
		default:
			log.warn("meetingpointCB(cmd=%x, param=%x, data=%s) Unknown cmd", type, evt, String.valueOf(data));
		}
	}

	/**
	 * Only the log wording depends on the category, so the module's error handler runs for every
	 * category, including unknown ones.
	 */
	@Keep
	public synchronized void jni_meetingpointErrorCB(final int type, final int err, final String mpid, final String mesg) {
		switch (type) {
		case 12288:
			log.debug("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", BitmapUtils.meetingPointCommandName(type), BitmapUtils.meetingPointActionName(err), mpid, mesg);
			break;
		case 12304:
			log.debug("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", BitmapUtils.meetingPointCommandName(type), BitmapUtils.meetingPointActionName(err), mpid, mesg);
			break;
		default:
			log.warn("meetingpointErrorCB(cmd=%x, action=%x, mpid=%s, message=%s) Unknown cmd", type, err, mpid, mesg);
		}
		meetingPointModule.handleError(type, err, mpid, mesg);
	}

	/**
	 * The log labels show what the short flag names mean. The update is dropped when no call is
	 * active.
	 */
	@Keep
	public synchronized void jni_participantCB(final int idx, final boolean ms, final boolean vm, final boolean admin, final boolean vs, final boolean sp, final boolean lock) {
		if (log.debugEnabled) log.debug("participantCB(id=%d, isDeafened=%b, isMuted=%b, isAdmin=%b, isSendingVideo=%b, isTalking=%b, isLocked=%b", idx, ms, vm, admin, vs, sp, lock);
		if (callModule.call != null) {
			callModule.call.statsCollector.updateParticipant(idx, ms, vm, admin, vs, sp, lock);
		}
	}

	@Keep
	public synchronized void jni_participantsCB(final int size, final Participant[] participants) {
		if (log.debugEnabled) log.debug("participantsCB(userId=%d, participants=%s)", size, Arrays.toString(participants));
		if (callModule.call != null) {
			callModule.call.statsCollector.onParticipantsUpdate(size, participants);
		}
	}

	/**
	 * Presence updates without a uid are dropped before they reach the presence module.
	 */
	@Keep
	public synchronized void jni_presenceCB(final int index, final int state, final int length, String uid, boolean isItem) {
		log.debug("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", index, state, length, uid, isItem);
		if (uid == null) {
			if (log.debugEnabled) Log.d(log.tag, "[uid] must not be null");
			return;
		}
		presenceModule.handlePresence(index, state, length, uid, isItem);
	}

	/**
	 * Fetches the newest frame into a one-slot cache through the native layer and posts its bitmap
	 * with flag 0. When no frame is available, nothing is posted.
	 */
	@Keep
	public synchronized void jni_progressivexCB(final int frames) {
		final FrameCache preview = new FrameCache(1);
		Jni.nCallGetProgressivexFrame(preview);
		final Frame frame = preview.lastFrame();
		if (frame != null) { bus.post(new ProgressivexEvent(frame.bitmap, 0)); }
	}

	@Keep
	public synchronized void jni_progressivexStop() {
		bus.post(new ProgressivexStopEvent());
	}

	/**
	 * Posts the roster delta and its new length while holding the presence module's lock, as the
	 * data-channel callbacks do with their module.
	 */
	@Keep
	public synchronized void jni_rosterCB(final int index, final int length) {
		log.debug("rosterCB(delta=%d, rosterLength=%d)", index, length);
		final PresenceManager presenceModule = this.presenceModule;
		synchronized (presenceModule) {
			presenceModule.rtcc.bus.post(new RosterEvent(index, length));
		}
	}

	/**
	 * Both share codes go to the call module's setMute along with the event code, so the callee
	 * can tell them apart. Other codes are only logged.
	 */
	@Keep
	public synchronized void jni_shareCB(final int evt, final int shareId) {
		switch (evt) {
		case 37635:
		case 37636:
			log.debug("shareCB(cmd=%s, param=%s)", BitmapUtils.callCommandName(evt), BitmapUtils.shareIdName(shareId));
			callModule.setMute(evt, shareId);
			break;
		default:
			log.warn("shareCB(cmd=%x, param=%x) Unknown cmd", evt, shareId);
		}
	}

	/**
	 * Both 1 and 2 (REGISTERED and ALREADY_REGISTERED in the log) set REGISTERED, and 0 sets
	 * NOT_REGISTERED. Any other action leaves the state as it was, but the event is still posted.
	 * The event goes out only after the CONNECTED native event has linked the user.
	 */
	@Keep
	public synchronized void jni_userRegistrationCB(final int action, final int userCount) {
		log.debug("userRegistrationCB(status=%s, length=%d)", action == 0 ? "UNREGISTERED" : action == 1 ? "REGISTERED" : action == 2 ? "ALREADY_REGISTERED" : null, userCount);
		switch (action) {
		case 2: user.registrationState = RegistrationState.REGISTERED; break;
		case 1: user.registrationState = RegistrationState.REGISTERED; break;
		case 0: user.registrationState = RegistrationState.NOT_REGISTERED; break;
		}
		// Post changes //
		if (user.rtcc != null) {
			user.rtcc.bus().post(new RegistrationEvent(user.registrationState, userCount));
		}
	}

	/**
	 * For the quality code, shareId is a level from 0 to 3, logged as SD, MD, MHD and HD. For the
	 * two enable codes it is a share id, and the event code is passed along so the callee can tell
	 * which one arrived.
	 */
	@Keep
	public synchronized void jni_videoCB(final int evt, final int shareId) {
		switch (evt) {
		case 37392:
			log.debug("videoCB(cmd=%s, param=%s)", BitmapUtils.callCommandName(evt), shareId == 0 ? "SD" : shareId == 1 ? "MD" : shareId == 2 ? "MHD" : shareId == 3 ? "HD" : null);
			callModule.setVideoQuality(shareId);
			break;
		case 37424:
		case 37440:
			log.debug("videoCB(cmd=%s, param=%s)", BitmapUtils.callCommandName(evt), BitmapUtils.shareIdName(shareId));
			callModule.setVideoEnabled(evt, shareId);
			break;
		default:
			log.warn("videoCB(cmd=%x, param=%x) Unknown cmd", evt, shareId);
		}
	}

	/* Modules */

	public DataChannel dataChannel() { return dataChannelModule; }

	public RequestTracker acd() { return acdModule; }

	public MeetingPointManager meetingPoint() { return meetingPointModule; }

	public CallListener call() { return callModule; }

	public CallbackHolder stats() { return statsModule; }

	public RosterModule roster() { return rosterModule; }

	public PresenceManager presence() { return presenceModule; }

	public EngineModule utils() { return utilsModule; }

	public Bundle extras() { return extras; }

	public Context context() { return context; }

	public EventBus bus() { return bus; }

	/**
	 * Null before connect and after teardown has finished.
	 */
	public User user() { return user; }

	public Status status() { return status; }

	public boolean isInBackground() { return isInBackground;}

	/* Lifecycle methods */

	public <U extends User> U connect(final UserBuilder<U,?> builder) {
		// All validation happens before any state changes, so an invalid builder throws and leaves
		// status IDLE. A builder that is not one of the three known kinds is rejected with
		// IllegalArgumentException.
		if (log.debugEnabled) log.debug("connect(%s)", builder);
		Objects.requireNonNull(builder, "[builder] must not be null");
		if (!Preconditions.checkRtccStatus(log, this, Status.IDLE)) { throw new IllegalStateException("Cannot connect a user if not " + Status.IDLE.name()); }
		// Check values //
		final Logger2 log = User.LOG;
		final String appId = builder.appId;
		if (!FieldFormat.APP_ID.isValid(appId)) { throw new IllegalArgumentException(String.format("[appid] must be [%s] but is [%s]", FieldFormat.APP_ID, appId)); }
		final String dname = builder.displayName;
		if (!FieldFormat.DISPLAY_NAME.isValid(dname)) { throw new IllegalArgumentException(String.format("[displayName] must be [%s] but is [%s]", FieldFormat.DISPLAY_NAME, dname)); }
		U user = null;
		final String secret = builder.description;
		// The subclass chosen here decides which authentication call authenticate later makes.
		if (builder instanceof InternalUserBuilder) {
			final String token = ((InternalUserBuilder) builder).token;
			if (!FieldFormat.TOKEN.isValid(token)) { throw new IllegalArgumentException(String.format("[token] must be [%s] but is [%s]", FieldFormat.TOKEN, token)); }
			user = (U) new InternalUser(UserHandler.DEFAULT, appId, secret, token);
		} else if (builder instanceof ExternalUserBuilder) {
			final ExternalUserBuilder eBuilder = (ExternalUserBuilder) builder;
			final String uid = eBuilder.uid;
			if (!FieldFormat.UID.isValid(uid)) { throw new IllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", FieldFormat.UID, uid)); }
			final String guess = eBuilder.suffix;
			if (!FieldFormat.SUFFIX.isValid(guess)) { throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", FieldFormat.SUFFIX, guess)); }
			user = (U) new ExternalUser(UserHandler.DEFAULT, appId, secret, eBuilder.uid, eBuilder.suffix);
		} else if (builder instanceof SixDigitsUserBuilder) {
			final SixDigitsUserBuilder eBuilder = (SixDigitsUserBuilder) builder;
			final String pin = eBuilder.pin;
			if (!FieldFormat.PIN.isValid(pin)) { throw new IllegalArgumentException(String.format("[pin] must be [%s] but is [%s]", FieldFormat.PIN, pin)); }
			final String guess = eBuilder.suffix;
			if (!FieldFormat.SUFFIX.isValid(guess)) { throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", FieldFormat.SUFFIX, guess)); }
			user = (U) new SixDigitsUser(UserHandler.DEFAULT, appId, secret, eBuilder.pin, eBuilder.suffix);
		} else {
			throw new IllegalArgumentException(String.format("[%s] class is invalid for a user builder", builder.getClass().toString()));
		}
		user.displayName = builder.displayName;
		// Initialize user //
		user.extras.putAll(builder.extras);
		// The builder's flags are copied into the user before nConnect, which reads them from the
		// user.
		user.registered = builder.autoRegister;
		user.ready = builder.verified;
		user.active = builder.persistent;
		user.locked = builder.silent;
		user.status = builder.pinCode;
		user.attempts = builder.retries;
		// Update status //
		updateStatus(Status.CONNECTING);
		// Status moves to CONNECTING before the user is stored and the native connect starts, so
		// callbacks that arrive during nConnect see a non-IDLE state.
		this.user = user;
		connectionRetryCount = 0;
		// Connect natively //
		nativeInterface.nConnect(this, 4, 6, 0, user.registered, user.ready, user.active, user.locked, user.status);
		final char[] buf = AppInfo.ALPHABET;
		final String deviceOsApi = String.valueOf(android.os.Build.VERSION.SDK_INT);
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		// The model is used alone when it already starts with the manufacturer, which avoids
		// repeating the name. Example: manufacturer "abc" and model "abc Z" give "Abc Z", while
		// model "Z" gives "Abc Z" as well.
		final String deviceName = model.startsWith(manufacturer) ? AppInfo.capitalize(model) : AppInfo.capitalize(manufacturer) + " " + model;
		// Combines the SDK version tag with the host app's name and version for the engine's
		// startup report.
		final String pathname = "4.6.0:9f66fce|6585149|" + AppInfo.appName(context) + ":" + AppInfo.appVersion(context);
		nativeInterface.nSetStartupDetails(deviceOsApi, deviceName, pathname);
		// The appSecret sent here is the same value jni_getHap later appends to its request URL.
		nativeInterface.nSetOssData(context.getPackageName(), this.user.appSecret);
		return user;
	}

	/**
	 * Disconnects the current user according to the current connection status.
	 */
	public void disconnect() {
		if (log.debugEnabled) Log.d(log.tag, "disconnect()");
		final Status current = status();
		if (current != Status.CONNECTING && current != Status.CONNECTED && current != Status.NETWORK_LOST && current != Status.DISCONNECTING) {
			log.warn("Precondition: Rtcc must be [%s] or [%s] or [%s] or [%s] but is [%s]",
					Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST, Status.DISCONNECTING, current);
			return;
		}
		// While CONNECTING, a native disconnect is used only after the native CONNECTED event has
		// linked the user; otherwise the Java side is torn down at once. While NETWORK_LOST, the
		// native disconnect and the teardown both start without waiting for a native event. While
		// DISCONNECTING, the teardown is forced.
		switch (status) {
		case CONNECTING:
			if (user.rtcc != null) {
				disconnect(Error.DISCONNECTED);
			} else {
				teardown(Error.DISCONNECTED);
			}
			break;
		case CONNECTED:
			// While CONNECTED, a failed precondition cancels the disconnect. In NETWORK_LOST the
			// result of the same check is ignored.
			if (!Preconditions.checkDisconnect(log, this)) { return; }
			disconnect(Error.DISCONNECTED);
			break;
		case NETWORK_LOST:
			Preconditions.checkDisconnect(log, this);
			disconnect(Error.DISCONNECTED);
			teardown(Error.DISCONNECTED);
			break;
		case DISCONNECTING:
			teardown(Error.DISCONNECTED);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the native engine to drop the connection at once.
	 */
	public void brutalDisconnect() {
		// Leaves status, user and the pending reason unchanged on the Java side.
		if (log.debugEnabled) Log.d(log.tag, "brutalDisconnect()");
		nativeInterface.nBrutalDisconnect();
	}

	/**
	 * Acts only when CONNECTED and not already in background. With an active call it also drops
	 * the native connection straight after entering background.
	 */
	public void goToBackground() {
		if (log.debugEnabled) Log.d(log.tag, "goToBackground()");
		if (isInBackground) {
			if (log.infoEnabled) Log.i(log.tag, "Rtcc is already in [background]");
			return;
		}
		if (!Preconditions.checkRtccStatus(log, this, Status.CONNECTED)) { return; }
		isInBackground = true;
		if (callModule.call != null) {
			nativeInterface.nGoToBackground();
			nativeInterface.nBrutalDisconnect();
		} else {
			nativeInterface.nGoToBackground();
		}
	}

	/**
	 * The flag is cleared only when the connection check passes, so a foreground request made
	 * after the connection has dropped leaves the flag set.
	 */
	public void goToForeground() {
		if (log.debugEnabled) Log.d(log.tag, "goToForeground()");
		if (!isInBackground) {
			if (log.infoEnabled) Log.i(log.tag, "Rtcc is already in [foreground]");
			return;
		}
		if (!Preconditions.checkRtccStatus(log, this, Status.CONNECTED)) { return; }
		isInBackground = false;
		nativeInterface.nGoToForeground();
	}

	/**
	 * Bridge to the native engine.
	 */
	public interface NativeBridge {
		/**
		 * Every method defaults to the matching static Jni call. The constructor takes a bridge,
		 * so another implementation can replace any of these calls.
		 */
		NativeBridge DEFAULT = new NativeBridge() {};

		default void nSetLoggerLevel(int level) { Jni.nSetLoggerLevel(level); }

		default void nAuthenticateInternal(String appId, String token, int type, int id, int attempts) {
			Jni.nAuthenticateInternal(appId, token, type, id, attempts);
		}

		default void nAuthenticateSixDigits(String appId, String uid, String suffix, int type, int id, int attempts) {
			Jni.nAuthenticateSixDigits(appId, uid, suffix, type, id, attempts);
		}

		default void nAuthenticateExternal(String appId, String uid, String suffix, int type, int id, int attempts) {
			Jni.nAuthenticateExternal(appId, uid, suffix, type, id, attempts);
		}

		default void nConnect(Rtcc rtcc, int a, int b, int c, boolean registered, boolean ready, boolean active, boolean locked, String status) {
			Jni.nConnect(rtcc, a, b, c, registered, ready, active, locked, status);
		}

		default void nSetStartupDetails(String osApi, String deviceName, String details) {
			Jni.nSetStartupDetails(osApi, deviceName, details);
		}

		default void nSetOssData(String packageName, String data) { Jni.nSetOssData(packageName, data); }

		default void nDisconnect() { Jni.nDisconnect(); }

		default void nDisconnectEnd() { Jni.nDisconnectEnd(); }

		default void nBrutalDisconnect() { Jni.nBrutalDisconnect(); }

		default void nGoToBackground() { Jni.nGoToBackground(); }

		default void nGoToForeground() { Jni.nGoToForeground(); }
	}

	/**
	 * Reasons posted on the bus by teardownInternal. The description text is passed to the
	 * constructor but is not stored.
	 */
	public enum Error {
		NETWORK_ERROR("Could not connect to server"),
		BAD_CREDENTIALS("Wrong credentials"),
		NETWORK_LOST("Device lost network connection"),
		DISCONNECTED("Manual disconnection"),
		PKG_UNDEFINED("Application package undefined"),
		GATEWAY_INACCESSIBLE("Gateway inaccessible");

		Error(String description) {}
	}

	/**
	 * Connection states changed only through updateStatus. IDLE is the only state where connect is
	 * allowed.
	 */
	public enum Status {
		IDLE,
		CONNECTING,
		CONNECTED,
		NETWORK_LOST,
		DISCONNECTING
	}
}
