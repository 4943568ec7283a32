/*
 * Moshi model for a device quality report and the server's reply. QualityOfService gathers device,
 * network, call, camera and hardware readings, each group with a Status plus raw values, and
 * ServiceQualityWrapper nests it under the key serviceQuality. ServiceQualityResponse reads a url
 * back from that same key. The Json annotations fix the wire names, so Java names can change
 * without affecting the JSON, but the annotation names cannot.
 */
package com.lanmezo.universal.quality;

import android.os.Build;

import com.squareup.moshi.Json;

import java.util.List;

public class QualityOfService {

	/**
	 * The three device fields are filled from Build when an instance is constructed; the remaining
	 * fields start at null, zero or false until they are assigned.
	 */
	@Json(name = "device_os") public String deviceOs = "android";
	@Json(name = "device_name") public String deviceName = Build.MODEL;
	@Json(name = "device_version") public String deviceVersion = Build.VERSION.RELEASE;

	@Json(name = "network_status") public Status networkStatus;
	@Json(name = "network_latency_status") public Status networkLatencyStatus;
	@Json(name = "network_latency_value") public long networkLatency;
	@Json(name = "network_type_status") public Status networkTypeStatus;
	@Json(name = "network_platform") public String networkPlatform;
	@Json(name = "network_type_value") public NetworkType networkType;

	@Json(name = "call_status") public Status callStatus;
	@Json(name = "call_uplink_status") public Status callUplinkStatus;
	@Json(name = "call_uplink_standard_deviation") public double callUplink;
	@Json(name = "call_downlink_status") public Status callDownlinkStatus;
	@Json(name = "call_downlink_standard_deviation") public double callDownlink;
	/**
	 * Declared as List<Object>, so Moshi accepts any JSON element types here, with numbers reading
	 * back as Double.
	 */
	@Json(name = "fps") public List<Object> fps;
	@Json(name = "nqi") public List<Object> nqi;

	@Json(name = "camera_status") public Status cameraStatus;
	@Json(name = "camera_autofocus") public boolean cameraAutofocus;
	@Json(name = "camera_zoom") public double cameraZoom;
	@Json(name = "camera_flashlight") public boolean cameraFlashlight;
	@Json(name = "camera_usb_host") public boolean cameraUsb;

	@Json(name = "hardware_status") public Status hardwareStatus;
	@Json(name = "hardware_cpu_count_status") public Status hardwareCpuCoreCountStatus;
	@Json(name = "hardware_cpu_count_value") public int hardwareCpuCoreCount;
	@Json(name = "hardware_cpu_khz_status") public Status hardwareCpuCoreSpeedKHzStatus;
	@Json(name = "hardware_cpu_khz_value") public long hardwareCpuCoreSpeedKHz;
	@Json(name = "hardware_ram_status") public Status hardwareTotalRamStatus;
	@Json(name = "hardware_ram_value") public long hardwareTotalRam;
	@Json(name = "hardware_battery_status") public Status hardwareBatteryLevelStatus;
	@Json(name = "hardware_battery_value") public int hardwareBatteryLevel;

	@Json(name = "status") public Status status;

	public enum Status {
		/**
		 * Each constant serializes as its lowercase name, for example WARNING as "warning".
		 */
		@Json(name = "success")
		SUCCESS,
		@Json(name = "warning")
		WARNING,
		@Json(name = "failure")
		FAILURE
	}

	public enum NetworkType {
		/**
		 * Constants map to labels such as "4G" and "WiFi"; with Moshi's enum adapter, any label
		 * outside this set fails to parse.
		 */
		@Json(name = "") UNKNOWN,
		@Json(name = "2G") MOBILE_2G,
		@Json(name = "3G") MOBILE_3G,
		@Json(name = "4G") MOBILE_4G,
		@Json(name = "5G") MOBILE_5G,
		@Json(name = "WiFi") WIFI
	}

	public static class ServiceQualityResponse {

		@Json(name = "serviceQuality")
		public ServiceQualityInfo data;

		public static class ServiceQualityInfo {

			@Json(name = "url") public String url;
		}
	}

	public static class ServiceQualityWrapper {

		@Json(name = "serviceQuality")
		public final QualityOfService qos;

		public ServiceQualityWrapper(QualityOfService qos) {
			this.qos = qos;
		}
	}

}
