/*
 * Runs the device quality test once and uploads its result. run measures the hardware, camera and
 * network families in that order. Each measure catches its own runtime failure and marks only its
 * check FAILED, so the others still run. run then marks the composite READY, converts every check
 * into a QualityOfService and enqueues the upload. The checks are owned by this task and shared
 * with the CompositeRule built in the constructor, so the measures fill the same objects the
 * composite grades.
 */
package app.quality.rules;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.quality.QualityOfService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

import app.quality.QualityApi;
import app.quality.QualityCallback;
import app.quality.QualityListener;
import e.a.e.network.ApiFactory;
import e.a.e.network.UsecaseResource;

import net.midanex.sdk.Rtcc;

/**
 * Measures the device for the quality test, then posts the report to the serviceQualities
 * endpoint. Run it off the main thread; the audit service hears the outcome on the main thread.
 */
public final class QualityReportTask implements Runnable {

    /**
     * Follows the test: it takes the finished checks and moves on to the next step.
     */
    public interface AuditService {

        boolean canComplete(CompositeRule checks);

        void completeStep(CompositeRule checks);

        void advance();
    }

    /**
     * Receives the end of the report upload from QualityCallback.
     */
    public static final class ReportListener implements QualityListener {

        /**
         * Kept so the listener can reach the task's audit service once the upload has ended.
         */
        public final QualityReportTask task;

        public ReportListener(QualityReportTask task) {
            this.task = task;
        }

        /**
         * The report was not accepted: the audit moves on without a report URL.
         */
        public void onDone() {
            task.auditService.advance();
        }
    }

    /**
     * Kernel cpufreq file of the first core. Its single line holds the maximum speed in kHz, which
     * is what hardware.bandwidth stores.
     */
    public static final String CPU_MAX_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    public final Context context;
    public final String apiKey;
    public final Environment environment;
    public final AuditService auditService;

    /** CPU cores, CPU speed in kHz, total RAM in bytes and battery level in percent. */
    public final MetricRule hardware = new MetricRule();
    /** Autofocus, flashlight, USB host, zoom ratio of the back camera. */
    public final FlagRule camera = new FlagRule();
    public final NetworkRule network = new NetworkRule();
    /**
     * The call family needs a test call, which this task does not place: it stays IDLE and grades
     * as UNDEFINED.
     */
    public final QualityCheck call = new QualityCheck() {
        @Override
        public QualityGroup.Status status() {
            return state == State.FAILED ? QualityGroup.Status.FAILURE : QualityGroup.Status.UNDEFINED;
        }
    };
    public final CompositeRule checks;

    public QualityReportTask(Context context, String apiKey, Environment environment, AuditService auditService) {
        // Keeping the application context means the task holds no activity while it runs in the
        // background.
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.environment = environment;
        this.auditService = auditService;
        // The composite gets the same check instances that the measure methods fill, so its status
        // follows their results.
        this.checks = new CompositeRule(new QualityGroup(hardware, camera, network, call));
    }

    @Override
    public void run() {
        // Each measure handles its own RuntimeException, so one failing family does not stop the
        // next family or the upload.
        measureHardware();
        measureCamera();
        measureNetwork();
        // Set before toQualityOfService reads checks.status() for the overall report status.
        checks.state = QualityCheck.State.READY;

        // The service is built for the given environment on each run. The report is wrapped with
        // the apiKey's usecase resource and enqueued asynchronously, so run returns before the
        // upload ends.
        final QualityApi api = ApiFactory.createService(QualityApi.class, environment);
        api.fetchQualities(new UsecaseResource(apiKey), new QualityOfService.ServiceQualityWrapper(toQualityOfService()))
                .enqueue(new QualityCallback(new ReportListener(this)));
    }

    public void measureHardware() {
        try {
            // Values are stored as they are read. A RuntimeException partway leaves the earlier
            // ones set but marks the check FAILED, and toQualityOfService then skips all of them.
            hardware.streamCount = Runtime.getRuntime().availableProcessors();
            // This is 0 when the file can't be read, so a READY hardware check can still carry a
            // zero speed.
            hardware.bandwidth = readCpuMaxFrequency();
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            // totalMem is the device's total RAM, not the amount free.
            hardware.memoryBytes = memoryInfo.totalMem;
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as an integer percent, for example
            // 57.
            hardware.frameRate = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            hardware.state = QualityCheck.State.READY;
        } catch (RuntimeException e) {
            hardware.state = QualityCheck.State.FAILED;
        }
    }

    /**
     * A missing or unreadable frequency file gives 0.
     */
    public static long readCpuMaxFrequency() {
        // try-with-resources closes the reader on every path, including a parse failure.
        try (BufferedReader reader = new BufferedReader(new FileReader(CPU_MAX_FREQUENCY_FILE))) {
            final String line = reader.readLine();
            // An empty file makes readLine return null, so the result is 0. Text that is not a
            // number throws NumberFormatException, which is caught below and also gives 0.
            // Example: "1804800\n" trims and parses to 1804800.
            return line != null ? Long.parseLong(line.trim()) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Without a back camera the camera family fails; a camera without autofocus only warns.
     */
    public void measureCamera() {
        Camera device = null;
        try {
            // USB host support is read before the camera is opened, so it is recorded even when
            // opening throws.
            camera.pending = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
            // With no argument, Camera.open opens the first back-facing camera and returns null if
            // there is none. It throws a RuntimeException when the camera is busy, and that marks
            // the family FAILED.
            device = Camera.open();
            if (device != null) {
                final Camera.Parameters parameters = device.getParameters();
                camera.degraded = true;
                camera.enabled = FlagRule.contains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
                camera.locked = FlagRule.contains(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
                // getZoomRatios lists ratios times 100, from index 0 up to getMaxZoom, so the last
                // entry divided by 100 is the largest zoom. For example, 400 gives 4.0. Without
                // zoom support the ratio is 1.0.
                final List<Integer> zoomRatios = parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
                camera.ratio = zoomRatios != null ? zoomRatios.get(parameters.getMaxZoom()) / 100.0 : 1.0;
            }
            camera.state = QualityCheck.State.READY;
        } catch (RuntimeException e) {
            camera.state = QualityCheck.State.FAILED;
        } finally {
            // The camera is released on every path, including a failure after open, so other code
            // can open it again.
            if (device != null) {
                device.release();
            }
        }
    }

    public void measureNetwork() {
        try {
            // Fills the network check in place from the Rtcc instance. The check becomes READY
            // only if sampling does not throw.
            NetworkRule.sample(context, Rtcc.instance(), true, network);
            network.state = QualityCheck.State.READY;
        } catch (RuntimeException e) {
            network.state = QualityCheck.State.FAILED;
        }
    }

    /**
     * The status of each family is always set. Detailed values and per-value statuses are set only
     * when that family is READY, so a FAILED hardware or network family sends its status alone.
     * Camera values are copied whatever the state, and keep their defaults when the camera was not
     * read.
     */
    public QualityOfService toQualityOfService() {
        final QualityOfService qos = new QualityOfService();

        qos.hardwareStatus = toStatus(hardware.status());
        if (hardware.state == QualityCheck.State.READY) {
            qos.hardwareCpuCoreCount = hardware.streamCount;
            qos.hardwareCpuCoreCountStatus = toStatus(hardware.checkBandwidth());
            qos.hardwareCpuCoreSpeedKHz = hardware.bandwidth;
            qos.hardwareCpuCoreSpeedKHzStatus = toStatus(hardware.checkBandwidth());
            qos.hardwareTotalRam = hardware.memoryBytes;
            qos.hardwareTotalRamStatus = toStatus(hardware.checkMemory());
            qos.hardwareBatteryLevel = hardware.frameRate;
            qos.hardwareBatteryLevelStatus = toStatus(hardware.checkFrameRate());
        }

        qos.cameraStatus = toStatus(camera.status());
        qos.cameraAutofocus = camera.enabled;
        qos.cameraFlashlight = camera.locked;
        qos.cameraUsb = camera.pending;
        qos.cameraZoom = camera.ratio;

        qos.networkStatus = toStatus(network.status());
        if (network.state == QualityCheck.State.READY) {
            qos.networkType = network.networkType;
            qos.networkTypeStatus = toStatus(network.checkNetwork());
            qos.networkPlatform = network.platformName;
            qos.networkLatency = network.latencyMs;
            qos.networkLatencyStatus = toStatus(network.checkLatency());
        }

        // Unless its state is set to FAILED, the call check grades UNDEFINED, and this field then
        // gets null.
        qos.callStatus = toStatus(call.status());
        // The overall status comes from the composite of all four families.
        qos.status = toStatus(checks.status());
        return qos;
    }

    /**
     * UNDEFINED has no report value and is left out.
     */
    public static QualityOfService.Status toStatus(QualityGroup.Status status) {
        // Returns null for UNDEFINED, and through the default branch for any other value, which
        // leaves that report field empty.
        switch (status) {
            case SUCCESS:
                return QualityOfService.Status.SUCCESS;
            case WARNING:
                return QualityOfService.Status.WARNING;
            case FAILURE:
                return QualityOfService.Status.FAILURE;
            default:
                return null;
        }
    }
}
