/*
 * Classifies the device's connection, reads the realtime platform name and optionally the network
 * latency, then grades them. sample() is the writer: it fills networkType, platformName and
 * latencyMs on the given instance. status() later combines checkNetwork, a non-empty platform name
 * and checkLatency, but only while the inherited state is READY. Any FAILURE among the three makes
 * the result FAILURE, all SUCCESS make SUCCESS, and any other mix gives WARNING.
 */
package app.quality.rules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanmezo.universal.quality.QualityOfService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;

public class NetworkRule extends QualityCheck {

    /**
     * Matches a run of ASCII letters as group 1 followed by optional digits as group 2.
     */
    public static final Pattern ALPHA_NUMERIC_PATTERN = Pattern.compile("([a-zA-Z]+)(\\d*)");

    /**
     * Starts as UNKNOWN. sample() may set it to null, which checkNetwork treats as no connected
     * network.
     */
    public QualityOfService.NetworkType networkType = QualityOfService.NetworkType.UNKNOWN;
    public String platformName;
    public long latencyMs;

    public static void sample(Context context, Rtcc rtcc, boolean measureLatency, NetworkRule nr) {
        // Without permission the type stays UNKNOWN; no active connection yields null
        QualityOfService.NetworkType newNetworkType = QualityOfService.NetworkType.UNKNOWN;
        // The permission is checked against this process's own pid and uid, so the connectivity
        // service is queried only when the app itself holds it.
        if (context.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that exists but is not yet connected is treated the same as no network at
            // all.
            if (networkInfo == null || !networkInfo.isConnected()) {
                newNetworkType = null;
            } else {
                switch (networkInfo.getType()) {
                    // WiMAX and Ethernet are graded the same as Wi-Fi.
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_ETHERNET:
                        newNetworkType = QualityOfService.NetworkType.WIFI;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        // Only cellular connections consult the telephony subtype. Each listed
                        // subtype maps to a generation bucket, and any subtype not listed falls to
                        // UNKNOWN.
                        switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                newNetworkType = QualityOfService.NetworkType.MOBILE_2G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                newNetworkType = QualityOfService.NetworkType.MOBILE_3G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                            // Raw subtype 19 is matched by value and grouped with LTE, and raw
                            // value 20 below gives MOBILE_5G.
                            case 19:
                                newNetworkType = QualityOfService.NetworkType.MOBILE_4G;
                                break;
                            case 20:
                                newNetworkType = QualityOfService.NetworkType.MOBILE_5G;
                                break;
                            default:
                                newNetworkType = QualityOfService.NetworkType.UNKNOWN;
                                break;
                        }
                        break;
                    default:
                        newNetworkType = QualityOfService.NetworkType.UNKNOWN;
                        break;
                }

            }
        }
        // The type is stored before the stats check below, so it is kept even if that check
        // throws.
        nr.networkType = newNetworkType;

        // Throws NullPointerException when rtcc.stats() returns null, which leaves platformName
        // and latencyMs at their previous values.
        Objects.requireNonNull(rtcc.stats());
        nr.platformName = Jni.nGetRealtimePlatformName();
        // Native latency is in microseconds and is truncated to whole milliseconds, so 150,400
        // becomes 150. With measureLatency false the value is 0, which checkLatency grades as
        // FAILURE.
        nr.latencyMs = measureLatency ? (int) TimeUnit.MICROSECONDS.toMillis(Jni.nGetNetworkLatency()) : 0;
    }

    @Override
    public QualityGroup.Status status() {
        switch (state) {
            case READY:
                QualityGroup.Status networkResult = checkNetwork();
                // A null or empty platform name is an outright FAILURE rather than a warning.
                QualityGroup.Status platformResult = TextUtils.isEmpty(platformName) ? QualityGroup.Status.FAILURE : QualityGroup.Status.SUCCESS;
                QualityGroup.Status latencyResult = checkLatency();
                if (networkResult == QualityGroup.Status.SUCCESS && platformResult == QualityGroup.Status.SUCCESS && latencyResult == QualityGroup.Status.SUCCESS) {
                    return QualityGroup.Status.SUCCESS;
                }
                // This is reached only when some result is not SUCCESS. For example, WIFI with a
                // platform name and 200 ms latency gives WARNING, while the same with MOBILE_2G
                // gives FAILURE.
                if (networkResult == QualityGroup.Status.FAILURE || platformResult == QualityGroup.Status.FAILURE || latencyResult == QualityGroup.Status.FAILURE) {
                    return QualityGroup.Status.FAILURE;
                }
                return QualityGroup.Status.WARNING;
            case FAILED:
                return QualityGroup.Status.FAILURE;
            default:
                return QualityGroup.Status.UNDEFINED;
        }
    }

    public QualityGroup.Status checkLatency() {
        // Zero or negative means no measurement. The bands are 1–100 ms for SUCCESS, 101–300 ms
        // for WARNING, and above 300 ms for FAILURE.
        if (latencyMs <= 0) {
            return QualityGroup.Status.FAILURE;
        }
        if (latencyMs <= 100) {
            return QualityGroup.Status.SUCCESS;
        }
        if (latencyMs <= 300) {
            return QualityGroup.Status.WARNING;
        }
        return QualityGroup.Status.FAILURE;
    }

    /**
     * Null means no connected network. 2G fails, UNKNOWN warns; MOBILE_5G succeeds like 3G and 4G.
     */
    public QualityGroup.Status checkNetwork() {
        if (networkType == null) {
            return QualityGroup.Status.FAILURE;
        }
        switch (networkType) {
            case WIFI:
            case MOBILE_5G:
            case MOBILE_4G:
            case MOBILE_3G:
                return QualityGroup.Status.SUCCESS;
            case MOBILE_2G:
                return QualityGroup.Status.FAILURE;
            case UNKNOWN:
            default:
                return QualityGroup.Status.WARNING;
        }
    }
}
