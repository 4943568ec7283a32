/*
 * Collects the device's battery, mobile-data and Wi-Fi state, plus an identifier of the user, and
 * sends it as JSON over the call's data channel. The constructor takes a first snapshot.
 * startMonitoring then registers two broadcast receivers and a telephony listener. Each of these
 * rebuilds its own part, replaces the stored value only when it differs by equals, and then calls
 * sendDeviceStatus. That method sends only while a call is active and the client is connected, so
 * changes outside a call just update the stored snapshot. stopMonitoring undoes the registration,
 * and the isMonitoring flag keeps the two calls paired.
 */
package com.lanmezo.universal.internal.model;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.call2.User.ExternalUser;
import app.call2.User.InternalUser;
import app.call2.User.SixDigitsUser;
import com.squareup.moshi.Json;
import app.util.AppInfo;
import e.a.e.network.TypeAdapters;
import app.session.state.JsonMapper;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class DeviceMonitoring {
    /**
     * Held as the application context, so the receivers are registered and unregistered on this
     * one Context object, which Android requires to match.
     */
    @TypeAdapters
    public final Context context;
    /**
     * Identity sent with every status; built once in the constructor and null when no user was
     * given.
     */
    @Json(name = "user")
    private final User user;
    /**
     * Latest snapshots. Each may be null: no sticky battery intent, mobile data not connected, or
     * Wi-Fi off or unreadable. The listeners replace them only on change.
     */
    @Json(name = "battery")
    private Battery battery;
    @Json(name = "sim")
    private Sim sim;
    @Json(name = "wifi")
    private Wifi wifi;
    /**
     * True between startMonitoring and stopMonitoring. It prevents registering twice and prevents
     * unregistering receivers that were never registered, which Android rejects with an exception.
     */
    @TypeAdapters
    public boolean isMonitoring;
    @TypeAdapters
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            final Battery battery = Battery.fromIntent(intent);
            // A change means the values are not both null and the stored one is null or unequal;
            // e.g. stored 45% charging against new 46% charging gives true, while two nulls give
            // false.
            final boolean changed = (DeviceMonitoring.this.battery != null || battery != null) && (DeviceMonitoring.this.battery == null || !DeviceMonitoring.this.battery.equals(battery));

            if (changed) {
                DeviceMonitoring.this.battery = battery;
            }

            if (changed) {
                // Sends the whole snapshot, not just the battery part.
                DeviceMonitoring.this.sendDeviceStatus();
            }
        }
    };
    @TypeAdapters
    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // When the broadcast carries no NetworkInfo, networkInfo stays null, and the update
            // goes on with Wi-Fi treated as connected if it is enabled.
            final Parcelable extra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            final NetworkInfo networkInfo = extra instanceof NetworkInfo ? (NetworkInfo) extra : null;

            // Only Wi-Fi network changes are relevant here
            if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }

            final Wifi wifi = Wifi.readCurrent(context, networkInfo);
            // Also covers Wi-Fi dropping: a stored non-null value against a new null is unequal,
            // so wifi becomes null and a status is sent.
            final boolean changed = (DeviceMonitoring.this.wifi == null && wifi != null) || (DeviceMonitoring.this.wifi != null && !DeviceMonitoring.this.wifi.equals(wifi));

            if (changed) {
                DeviceMonitoring.this.wifi = wifi;
            }

            if (changed) {
                DeviceMonitoring.this.sendDeviceStatus();
            }
        }
    };
    @TypeAdapters
    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Last reading, kept so the data-connection and service-state callbacks can rebuild the
        // Sim with it; it is null before the first signal callback, which gives strength 4.
        public SignalStrength signalStrength;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            this.signalStrength = signalStrength;

            // updateSim stores the new Sim and returns true only when it differs, so unchanged
            // readings send nothing.
            if (Sim.updateSim(DeviceMonitoring.this, Sim.readCurrent(context, signalStrength))) {
                DeviceMonitoring.this.sendDeviceStatus();
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);

            if (Sim.updateSim(DeviceMonitoring.this, Sim.readCurrent(context, signalStrength))) {
                DeviceMonitoring.this.sendDeviceStatus();
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            if (Sim.updateSim(DeviceMonitoring.this, Sim.readCurrent(context, signalStrength))) {
                DeviceMonitoring.this.sendDeviceStatus();
            }
        }
    };

    /**
     * Maps each user kind to the fields it has. Internal users and unlisted kinds give only uid,
     * read from extras. External users give uid and suffix, and six-digit users give suffix and
     * pin. The other fields stay null. Ends by reading the initial snapshot, so a status sent
     * before any event already has values.
     */
    public DeviceMonitoring(Context context, app.call2.User user) {
        this.context = context.getApplicationContext();

        if (user instanceof InternalUser) {
            this.user = new DeviceMonitoring.User();
            this.user.uid = user.extras.getString("uid");
        } else if (user instanceof ExternalUser) {
            this.user = new DeviceMonitoring.User();
            this.user.uid = ((ExternalUser) user).uid;
            this.user.suffix = ((ExternalUser) user).suffix;
        } else if (user instanceof SixDigitsUser) {
            this.user = new DeviceMonitoring.User();
            this.user.suffix = ((SixDigitsUser) user).suffix;
            this.user.pin = ((SixDigitsUser) user).pin;
        } else if (user != null) {
            this.user = new DeviceMonitoring.User();
            this.user.uid = user.extras.getString("uid");
        } else {
            this.user = null;
        }

        readInitialState();
    }

    /**
     * Registers the receivers and the telephony listener that stopMonitoring unregisters; a no-op
     * while monitoring is on.
     */
    public static void startMonitoring(DeviceMonitoring deviceMonitoring) {
        if (deviceMonitoring.isMonitoring) {
            return;
        }
        // Registering for the sticky battery broadcast delivers the current one at once, so
        // batteryReceiver runs right away and compares it against the initial snapshot.
        deviceMonitoring.context.registerReceiver(deviceMonitoring.batteryReceiver, Battery.batteryChangedFilter);
        deviceMonitoring.context.registerReceiver(deviceMonitoring.networkReceiver, Wifi.stateFilter);
        final TelephonyManager telephonyManager = (TelephonyManager) deviceMonitoring.context.getSystemService(Context.TELEPHONY_SERVICE);
        // One listener covers all three events, and each callback reads the full Sim again.
        telephonyManager.listen(deviceMonitoring.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        // Set last, so if a registration throws, the flag stays false.
        deviceMonitoring.isMonitoring = true;
    }

    public static void stopMonitoring(DeviceMonitoring deviceMonitoring) {
        // Accepts null, so callers can stop a monitor that was never created.
        if (deviceMonitoring == null) {
            return;
        }

        if (deviceMonitoring.isMonitoring) {
            deviceMonitoring.context.unregisterReceiver(deviceMonitoring.batteryReceiver);
            deviceMonitoring.context.unregisterReceiver(deviceMonitoring.networkReceiver);

            final TelephonyManager telephonyManager = (TelephonyManager) deviceMonitoring.context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE detaches the listener from all events.
            telephonyManager.listen(deviceMonitoring.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            deviceMonitoring.isMonitoring = false;
        }
    }

    public final void readInitialState() {
        // Passing a null receiver registers nothing and returns the sticky battery broadcast or
        // null; fromIntent maps null to a null battery.
        battery = Battery.fromIntent(context.registerReceiver(null, Battery.batteryChangedFilter));
        // No signal reading exists yet, so the Sim strength starts at 4. A null NetworkInfo lets
        // Wi-Fi count as connected when it is enabled.
        sim = Sim.readCurrent(context, null);
        wifi = Wifi.readCurrent(context, null);
    }

    // Sends the device status only while a call is active and the client is connected
    public final void sendDeviceStatus() {
        final Rtcc rtcc = Rtcc.instance();
        // A null call means no call is in progress, so nothing is sent.
        final Call callSession = rtcc.call().call;

        if (callSession != null && callSession.status == Call.CallStatus.ACTIVE && rtcc.status() == Rtcc.Status.CONNECTED) {
            // Serializes this object with JsonMapper; the @Json names set the keys for user,
            // battery, sim and wifi.
            DataChannelAction.DEVICE_STATUS.send(JsonMapper.toJson(DeviceMonitoring.class, this));
        }
    }

    /**
     * Accepts null; resends the current snapshot without reading the device again.
     */
    public static void notifyStatus(DeviceMonitoring deviceMonitoring) {
        if (deviceMonitoring == null) {
            return;
        }

        deviceMonitoring.sendDeviceStatus();
    }

    @Override
    public String toString() {
        return "DeviceMonitoring{" +
                "wifi=" + wifi + ", " +
                "user=" + user + ", " +
                "battery=" + battery + ", " +
                "sim=" + sim + ", " +
                "isMonitoring=" + isMonitoring +
                '}';
    }

    public enum Type {
        @Json(name = "2G") _2G,
        @Json(name = "3G") _3G,
        @Json(name = "4G") _4G,
        @Json(name = "5G") _5G,
        @Json(name = "WIFI") WIFI,
        @Json(name = "UNKNOWN") UNKNOWN
    }

    /**
     * Immutable battery snapshot, compared by value so the receiver sends only on real changes.
     */
    public static class Battery {
        @Json(name = "level")
        public final int level;
        @Json(name = "charging")
        public final boolean charging;
        @Json(name = "plugged")
        public final Plugged plugged;
        /**
         * Shared by the sticky read in readInitialState and by the batteryReceiver registration.
         */
        public static final IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        public Battery(int level, boolean charging, Plugged plugged) {
            this.level = level;
            this.charging = charging;
            this.plugged = plugged;
        }

        public static Battery fromIntent(Intent intent) {
            if (intent == null) {
                return null;
            }

            // Percent of the scale, truncated by integer division. Level 3 of scale 5 gives 60,
            // and level 45 of 100 gives 45. A missing level gives 0, and a missing scale counts as
            // 100.
            final int level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging too; an absent status (-1) gives false.
            final boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING | status == BatteryManager.BATTERY_STATUS_FULL;
            final int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Stays null on battery power or with a plug value not listed below.
            Plugged plugged = null;

            if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
                plugged = Plugged.USB;
            } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
                plugged = Plugged.AC;
            } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                plugged = Plugged.WIRELESS;
            }

            return new Battery(level, charging, plugged);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Battery battery = (Battery) o;

            if (level != battery.level) return false;
            if (charging != battery.charging) return false;
            return plugged == battery.plugged;
        }

        @Override public int hashCode() {
            int result = level;
            result = 31 * result + (charging ? 1 : 0);
            result = 31 * result + (plugged != null ? plugged.hashCode() : 0);
            return result;
        }

        @Override public String toString() {
            return "Battery{" +
                    "level=" + level + ", " +
                    "charging=" + charging + ", " +
                    "plugged=" + plugged +
                    '}';
        }

        public enum Plugged {
            @Json(name = "AC") AC,
            @Json(name = "USB") USB,
            @Json(name = "WIRELESS") WIRELESS
        }
    }

    /**
     * Snapshot of the connected Wi-Fi network: its SSID, link speed as text and a 0 to 4 signal
     * level.
     */
    public static class Wifi {
        /**
         * Network-state, Wi-Fi on/off, RSSI and connectivity broadcasts all reach networkReceiver,
         * which reads the full state again each time.
         */
        public static final IntentFilter stateFilter = new IntentFilter() {{
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            addAction(WifiManager.RSSI_CHANGED_ACTION);
            addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }};
        @Json(name = "ssid")
        public final String ssid;
        @Json(name = "speed")
        public final String speed;
        @Json(name = "strength")
        public final int strength;

        /**
         * An SSID reported as one of the unknown markers is stored as an empty string, not as the
         * marker text.
         */
        public Wifi(String ssid, int speed, int strength) {
            // Strips the surrounding quotes Android puts around the SSID
            this.ssid = ssid == null ? null : isUnknownSsid(ssid) ? "" : ssid.replaceAll("^\"(.*)\"$", "$1");
            // A link speed of 54 becomes "54 Mbps"; a zero or negative speed leaves null.
            this.speed = speed > 0 ? (speed + " " + "Mbps") : null;
            this.strength = strength;
        }

        public static Wifi readCurrent(Context context, NetworkInfo networkInfo) {
            // Instant apps get no Wi-Fi snapshot.
            if (AppInfo.isInstantApp(context)) {
                return null;
            }

            final boolean connected;
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final boolean isEnabled = wifiManager.isWifiEnabled();
            final int wifiState = wifiManager.getWifiState();

            if (!isEnabled) {
                return null;
            } else if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                return null;
            } else if (networkInfo == null || networkInfo.isConnectedOrConnecting()) {
                connected = true;
            } else {
                return null;
            }

            final WifiInfo wifiInfo = connected ? wifiManager.getConnectionInfo() : null;

            if (wifiInfo == null) {
                return null;
            }

            final String ssid = wifiInfo.getSSID();
            final int linkSpeed = wifiInfo.getLinkSpeed();
            // Maps the RSSI to one of 5 levels, 0 to 4.
            final int calculatedSignalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);

            // Returns null only when the SSID is unknown and the speed is also -1; a known SSID
            // without a speed, or the reverse, still yields a Wifi.
            if (isUnknownSsid(ssid) && linkSpeed == -1) {
                return null;
            }

            return new Wifi(ssid, linkSpeed, calculatedSignalStrength);
        }

        /**
         * Treats the two placeholder values as having no SSID.
         */
        public static boolean isUnknownSsid(String ssid) {
            return "<unknown ssid>".equals(ssid) || "0x".equals(ssid);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Wifi wifi = (Wifi) o;

            if (strength != wifi.strength) return false;
            if (ssid != null ? !ssid.equals(wifi.ssid) : wifi.ssid != null) return false;
            return speed != null ? speed.equals(wifi.speed) : wifi.speed == null;
        }

        @Override public int hashCode() {
            int result = ssid != null ? ssid.hashCode() : 0;
            result = 31 * result + (speed != null ? speed.hashCode() : 0);
            result = 31 * result + strength;
            return result;
        }

        @Override public String toString() {
            return "Wifi{" +
                    "ssid='" + ssid + '\'' +
                    ", speed='" + speed + '\'' +
                    ", strength=" + strength +
                    '}';
        }
    }

    /**
     * Snapshot of the mobile data link: operator name, network generation and a 0 to 4 level.
     * readCurrent builds one only while mobile data is connected.
     */
    public static class Sim {
        @Json(name = "carrier")
        public final String carrier;
        @Json(name = "type")
        public final Type type;
        @Json(name = "strength")
        public final int strength;

        public Sim(Type type, String carrier, int strength) {
            this.carrier = carrier;
            this.type = type;
            this.strength = strength;
        }

        public static Sim readCurrent(Context context, SignalStrength signalStrength) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                return null;
            }

            // The permission check uses the SDK's context, not the context passed in.
            final Context applicationContext = Rtcc.instance().context();
            // From Android 11 on, reading the network type needs the phone state permission
            final boolean isAndroid11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            // Before Android 11 no permission is needed. Instant apps always count as lacking it,
            // so their type is UNKNOWN. The -1 compared against is
            // PackageManager.PERMISSION_DENIED.
            final boolean hasPermission = !AppInfo.isInstantApp(applicationContext) && (!isAndroid11 || applicationContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != -1);
            final Type type;

            if (!hasPermission) {
                type = Type.UNKNOWN;
            } else {
                // Raw network-type codes are grouped into generations: code 0 gives UNKNOWN, and
                // any code not listed falls back to 3G.
                switch (telephonyManager.getNetworkType()) {
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                    case 17:
                        type = Type._3G;
                        break;
                    case 13:
                    case 18:
                    case 19:
                        type = Type._4G;
                        break;
                    case 20:
                        type = Type._5G;
                        break;
                    case 16:
                    case 7:
                    case 1:
                    case 2:
                    case 4:
                    case 11:
                        type = Type._2G;
                        break;
                    case 0:
                        type = Type.UNKNOWN;
                        break;
                    default:
                        type = Type._3G;
                }
            }

            if (type == null) {
                return null;
            }

            final int dataState;

            // A SecurityException while reading the data state yields no Sim instead of being
            // thrown.
            try {
                dataState = telephonyManager.getDataState();
            } catch (SecurityException e) {
                e.printStackTrace();
                return null;
            }

            // Any state other than connected, e.g. disconnected or suspended, gives null, so the
            // stored sim clears and the change sends a status.
            if (dataState != TelephonyManager.DATA_CONNECTED) {
                return null;
            }

            final String carrier = telephonyManager.getNetworkOperatorName();
            final int strength;

            try {
                // Without a signal reading the level defaults to 4, and a failing getLevel also
                // falls back to 4.
                strength = signalStrength == null ? 4 : signalStrength.getLevel();
            } catch (Exception e) {
                return new Sim(type, carrier, 4);
            }

            return new Sim(type, carrier, strength);
        }

        /**
         * Stores sim and returns true when it differs from the stored one; two nulls or equal
         * values return false and keep the old object.
         */
        public static boolean updateSim(DeviceMonitoring deviceMonitoring, Sim sim) {
            final boolean isValid = (deviceMonitoring.sim != null || sim != null) && (deviceMonitoring.sim == null || !deviceMonitoring.sim.equals(sim));

            if (isValid) {
                deviceMonitoring.sim = sim;
            }

            return isValid;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Sim sim = (Sim) o;

            if (strength != sim.strength) return false;
            if (carrier != null ? !carrier.equals(sim.carrier) : sim.carrier != null) return false;
            return type == sim.type;
        }

        @Override public int hashCode() {
            int result = carrier != null ? carrier.hashCode() : 0;
            result = 31 * result + type.hashCode();
            result = 31 * result + strength;
            return result;
        }

        @Override public String toString() {
            return "Sim{" +
                    "carrier='" + carrier + '\'' +
                    ", type=" + type +
                    ", strength=" + strength +
                    '}';
        }
    }

    /**
     * Identity fields; which ones are set depends on the user kind handled in the DeviceMonitoring
     * constructor, and the rest stay null.
     */
    public static class User {
        @Json(name = "uid")
        public String uid;
        @Json(name = "suffix")
        public String suffix;
        @Json(name = "pin")
        public String pin;

        @Override public String toString() {
            return "User{" +
                    "uid='" + uid + '\'' +
                    ", suffix='" + suffix + '\'' +
                    ", pin='" + pin + '\'' +
                    '}';
        }
    }
}
