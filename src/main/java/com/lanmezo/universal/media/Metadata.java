/*
 * Describes one saved media item as an object mapped to and from JSON. It also supplies helpers
 * used while saving: a per-call saved-picture counter kept in the call's option bundle, a
 * file-name builder that fills ${...} placeholders from the use case, the call, the clock and the
 * origin, and a mapping from a use case's media setting to a storage target. The getters replace a
 * null extension with PNG and a null storage with LOCAL.
 */
package com.lanmezo.universal.media;

import android.text.TextUtils;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;

import app.session.state.JsonMapper;
import app.session.state.UsecaseBuilder;
import app.call.Universal;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Call;

/** This class is used to describe the properties of the saved Media Session. */
public class Metadata {


  public enum Extension {
    @Json(name = "PNG") PNG,
    @Json(name = "JPG")
    JPG
  }

  /**
   * Only lowercase letters and underscores are matched inside ${...}, so a token such as ${Date}
   * stays in the name literally.
   */
  public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([a-z_]+)\\}");

  @Json(name = "number") public int number;

  @Json(name = "usecaseId")
  public final int usecaseId;

  @Json(name = "timestamp")
  public final long timestamp;

  @Json(name = "timecode")
  public final long timecode;

  @Json(name = "reference")
  public final String reference;

  @Json(name = "caseReportId")
  public final String caseReportId;

  @Json(name = "origin")
  public final Origin origin;

  @Json(name = "lat")
  public final double lat;

  @Json(name = "lng")
  public final double lng;

  @Json(name = "environment")
  public String environment;

  @Json(name = "localGroup")
  public String localGroup;

  @Json(name = "pathName")
  public final String pathName;

  @Json(name = "cloudGroup")
  public String cloudGroup;

  @Json(name = "filename")
  public String filename;

  @Json(name = "storage")
  private final Storage storage;

  @Json(name = "extension")
  private final Extension extension;

  public Metadata(
      int usecaseId,
      long timestamp,
      long timecode,
      String reference,
      String caseReportId,
      Origin origin,
      double lat,
      double lng,
      String pathName,
      Storage storage,
      Extension extension) {
    // This constructor leaves filename, environment, localGroup and cloudGroup null and number at
    // 0.
    this.usecaseId = usecaseId;
    this.timestamp = timestamp;
    this.timecode = timecode;
    this.reference = reference;
    this.caseReportId = caseReportId;
    this.origin = origin;
    this.lat = lat;
    this.lng = lng;
    this.pathName = pathName;
    this.storage = storage;
    this.extension = extension;
  }

  public Metadata(
      int usecaseId,
      String filename,
      long timestamp,
      long timecode,
      String reference,
      String caseReportId,
      Origin origin,
      double lat,
      double lng,
      String pathName,
      String environment,
      String localGroup,
      Storage storage,
      Extension extension) {
    // Sets every field except number and cloudGroup, which stay at 0 and null.
    this.usecaseId = usecaseId;
    this.timestamp = timestamp;
    this.timecode = timecode;
    this.reference = reference;
    this.caseReportId = caseReportId;
    this.origin = origin;
    this.lat = lat;
    this.lng = lng;
    this.environment = environment;
    this.localGroup = localGroup;
    this.pathName = pathName;
    this.storage = storage;
    this.extension = extension;
    this.filename = filename;
  }

  public static Metadata parse(String json) {
    return JsonMapper.fromJson(Metadata.class, json);
  }

  public static void incrementSavedPictureCount(Call call) {
    // The counter is stored under saved_picture_count and reads as 0 when absent, so the first
    // increment stores 1.
    int count = call.options.bundle.getInt("saved_picture_count", 0);

    call.options.bundle.putInt("saved_picture_count", count + 1);
  }

  public static String buildFileName(
      Usecase.SavePicture session, Call call, UsecaseBuilder usecaseBuilder, Origin origin) {
    String filename = session.name;

    // A null or empty template yields null rather than an empty file name.
    if (TextUtils.isEmpty(filename)) {
      return null;
    }
    Matcher matcher = PLACEHOLDER_PATTERN.matcher(session.name);
    StringBuffer result = new StringBuffer();
    // Each placeholder is replaced in turn: appendReplacement copies the text before the match,
    // and appendTail adds the text after the last match.
    while (matcher.find()) {
      String variable = matcher.group(1);
      String value;
      switch (variable) {
        case "usecase_name":
          value = usecaseBuilder.usecase.attributes.name;
          break;
        case "case_id":
          value = usecaseBuilder.getGuestName();
          break;
        // Reads the counter without changing it, so the number shown depends on whether
        // incrementSavedPictureCount ran before this call.
        case "number":
          value =
              String.valueOf(
                  call.options.bundle.getInt("saved_picture_count", 0));
          break;
        case "reference":
          value = usecaseBuilder.getCodeReference();
          break;
        case "time_code":
          // Active call duration in whole seconds, zero-padded to six digits: 75000 ms becomes
          // 000075.
          value = String.format(Locale.ROOT, "%06d", TimeUnit.MILLISECONDS.toSeconds(call.getActiveDuration()));
          break;
        case "timestamp":
          value = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
          break;
        case "date":
          value = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
          break;
        case "time":
          value = new SimpleDateFormat("HH'h'mm:ss", Locale.US).format(new Date());
          break;
        case "type":
          // origin must be non-null when the template contains ${type}, because a switch on a null
          // enum throws NullPointerException.
          switch (origin) {
            case VIDEO:
            case CAMERA:
            case UHD:
            case UNKNOWN:
              value = "video";
              break;
            case PHOTO:
            case PICTURE:
            case URL:
              value = "share";
              break;
            default:
              value = null;
          }
          break;
        case "agent_login":
          // Only the host role gets the stored agent's login; other roles, and a host with no
          // stored agent, get an empty string.
          if(usecaseBuilder.state.role == UsecaseBuilder.Role.HOST) {
            Agent agent = Universal.instance.preferences.getAgent();
            value = agent != null ? agent.getLogin() : null;
          } else {
            value = null;
          }
          break;
        // Unrecognized placeholder names are replaced by an empty string.
        default:
          value = null;
      }
      // quoteReplacement makes any $ or \ in a value literal, so it is not read as a group
      // reference.
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  public static Storage storageFor(Usecase.SavePicture session) {
    switch (session.media) {
      case CLOUD:
        return Storage.CLOUD;
      case LOCAL:
        return Storage.LOCAL;
    }
    // Any media setting other than CLOUD or LOCAL falls back to local storage.
    return Storage.LOCAL;
  }

  public Extension getExtension() {
    // Callers never receive null from these getters: a missing extension reads as PNG here, and a
    // missing storage reads as LOCAL below.
    return extension == null ? Extension.PNG : extension;
  }

  public Storage getStorage() {
    return storage == null ? Storage.LOCAL : storage;
  }

  /**
   * In buildFileName, VIDEO, CAMERA, UHD and UNKNOWN name files as video, and PHOTO, PICTURE and
   * URL name them as share.
   */
  public enum Origin {
    @Json(name = "UNKNOWN")
    UNKNOWN,
    @Json(name = "CAMERA")
    CAMERA,
    @Json(name = "PHOTO")
    PHOTO,
    @Json(name = "VIDEO")
    VIDEO,
    @Json(name = "PICTURE")
    PICTURE,
    @Json(name = "URL")
    URL,
    @Json(name = "UHD")
    UHD,
  }

  public enum Storage {
    @Json(name = "CLOUD")
    CLOUD,
    @Json(name = "LOCAL")
    LOCAL,
  }
}
