/*
 * Immutable tree that Moshi serializes to describe one session: ids, role, camera, microphone,
 * player, share, OS, app, AR state and a live QR flag. Each nested class maps its fields to short
 * JSON keys. Values arrive whole through the constructors. Only toPercent and TorchInfo.fromView
 * compute anything.
 */
package app.remote.session;

import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.squareup.moshi.Json;

public class SessionSnapshot {
  @Json(name = "id")
  public final int id;
  @Json(name = "role")
  public final String role;
  @Json(name = "usecase")
  public final int usecaseId;
  @Json(name = "product")
  public final int productId;
  @Json(name = "camera")
  public final CameraInfo camera;
  @Json(name = "micro")
  public final MicInfo micro;
  @Json(name = "player")
  public final PlayerInfo player;
  @Json(name = "share")
  public final ShareInfo share;
  /**
   * The os key holds the whole DeviceInfo: its name, type and version.
   */
  @Json(name = "os")
  public final DeviceInfo os;
  @Json(name = "app")
  public final AppInfo app;
  /**
   * The ArCoreState object is embedded as is under the ar key.
   */
  @Json(name = "ar")
  public final ArCoreState ar;
  @Json(name = "live_qr")
  public final boolean liveQr;

  /**
   * Stores every argument as given, with no null checks or copying.
   */
  public SessionSnapshot(
      int id,
      String role,
      int usecaseId,
      int productId,
      CameraInfo camera,
      MicInfo micro,
      PlayerInfo player,
      ShareInfo share,
      DeviceInfo os,
      AppInfo app,
      ArCoreState ar,
      boolean liveQr
  ) {
    this.id = id;
    this.role = role;
    this.usecaseId = usecaseId;
    this.productId = productId;
    this.camera = camera;
    this.micro = micro;
    this.player = player;
    this.share = share;
    this.os = os;
    this.app = app;
    this.ar = ar;
    this.liveQr = liveQr;
  }

  public static class CameraInfo {

    /**
     * Scales a fraction to a whole percent and clamps it to the range 0 to 100. For example, 0.456
     * becomes 45.6, which rounds to 46. An input of 1.3 gives 130, which clamps to 100, and -0.2
     * gives -20, which clamps to 0. NaN rounds to 0.
     */
    public static int toPercent(float percent) {
      return Math.max(Math.min(Math.round(percent * 100), 100), 0);
    }

    @Json(name = "started")
    public final boolean started;
    @Json(name = "paused")
    public final boolean paused;
    @Json(name = "torch")
    public final TorchInfo torch;
    @Json(name = "source")
    public final String source;
    @Json(name = "zoom")
    public final int zoom;
    @Json(name = "usb")
    public final boolean usb;

    public CameraInfo(boolean started, boolean paused, TorchInfo torch, String source, int zoom,
               boolean usb) {
      this.started = started;
      this.paused = paused;
      this.torch = torch;
      this.source = source;
      this.zoom = zoom;
      this.usb = usb;
    }

    /**
     * The torch's on/off state and whether the device offers a torch at all.
     */
    public static class TorchInfo {
      @Json(name = "started")
      public final boolean started;
      @Json(name = "available")
      public final boolean available;

      public TorchInfo(boolean started, boolean available) {
        this.started = started;
        this.available = available;
      }

      /**
       * A null camera view reports the torch as off and unavailable rather than failing.
       */
      public static TorchInfo fromView(MyVideoProducerCameraView view) {
        return view == null ?
            new TorchInfo(false, false) :
            new TorchInfo(view.isFlashEnabled(), view.isFlashAvailable());
      }

    }

  }

  /**
   * Carries only whether the microphone is started.
   */
  public static class MicInfo {
    @Json(name = "started")
    public final boolean started;

    public MicInfo(boolean started) {
      this.started = started;
    }

  }

  public static class PlayerInfo {
    @Json(name = "started")
    public final boolean started;
    @Json(name = "paused")
    public final boolean paused;
    /**
     * A long position inside the played media.
     */
    @Json(name = "seek")
    public final long seek;

    public PlayerInfo(boolean started, boolean paused, long seek) {
      this.started = started;
      this.paused = paused;
      this.seek = seek;
    }


  }

  /**
   * Describes the current share: whether it runs, its type and URL, and the action string that
   * started it.
   */
  public static class ShareInfo {

    @Json(name = "started")
    public final boolean started;
    @Json(name = "type")
    public final String type;
    @Json(name = "url")
    public final String url;
    @Json(name = "action")
    public final String action;

    public ShareInfo(boolean started, String type, String url, String action) {
      this.started = started;
      this.type = type;
      this.url = url;
      this.action = action;
    }

  }

  /**
   * The device's OS name and type plus a nested version of a name and an integer code.
   */
  public static class DeviceInfo {
    @Json(name = "name")
    public final String name;
    @Json(name = "type")
    public final String type;
    @Json(name = "version")
    public final DeviceVersion version;

    public DeviceInfo(String name, String type, DeviceVersion version) {
      this.name = name;
      this.type = type;
      this.version = version;
    }

    public static class DeviceVersion {
      @Json(name = "name")
      public final String name;
      @Json(name = "code")
      public final int code;

      public DeviceVersion(String name, int code) {
        this.name = name;
        this.code = code;
      }
    }

  }

  public static class AppInfo {
    @Json(name = "name")
    public final String name;
    /**
     * The JSON key "id" carries the package name, not a numeric id.
     */
    @Json(name = "id")
    public final String packageName;
    @Json(name = "version")
    public final AppVersion version;

    public AppInfo(String name, String packageName, AppVersion version) {
      this.name = name;
      this.packageName = packageName;
      this.version = version;
    }

    /**
     * The app's version as a readable name plus an integer code, the same shape as DeviceVersion.
     */
    public static class AppVersion {
      @Json(name = "name")
      public final String name;
      @Json(name = "code")
      public final int code;

      public AppVersion(String name, int code) {
        this.name = name;
        this.code = code;
      }
    }
  }

}
