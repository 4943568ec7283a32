/*
 * Moshi model of a conference invitation reply that joins three arrays. The invitation names a
 * conference id, the conference names its host member id, and the members list maps that id to a
 * login.
 */
package app.agent;

import com.squareup.moshi.Json;

public class ConferenceInvitation {

  @Json(name = "conferenceInvitation")
  private ConferenceInvitationData data;
  @Json(name = "conferences")
  private Conference[] conferences;
  @Json(name = "members")
  private ConferenceMember[] members;

  /**
   * Linear search of conferences for the invitation's conference id; it returns null when the
   * array is missing, empty or has no match.
   */
  public Conference findConference() {
    int conferenceId = data.conferenceId;
    if (conferences == null || conferences.length == 0) {
      return null;
    }
    for (Conference conf : conferences) {
      if (conf.id == conferenceId) {
        return conf;
      }
    }
    return null;
  }


  public String getSuffix() {
    return data.suffix;
  }

  /**
   * Performs two lookups: invitation to conference, then conference host id to member. It returns
   * null if either finds nothing.
   */
  public String getHostLogin() {
    Conference conference = findConference();
    if (conference == null) {
      return null;
    }
    int hostId = conference.hostId;
    for (ConferenceMember member : members) {
      if (member.id == hostId) {
        return member.login;
      }
    }

    return null;
  }


  public static class ConferenceInvitationData {

    @Json(name = "id")
    public int id;

    @Json(name = "conference")
    public int conferenceId;

    @Json(name = "suffix")
    public String suffix;
  }

  public static class Conference {
    @Json(name = "id")
    public int id;
    @Json(name = "host")
    public int hostId;
    @Json(name = "case_id")
    public String caseReportId;
    @Json(name = "mpi")
    public String mpi;
    @Json(name = "expired")
    public String expired;
  }

  public static class ConferenceMember {

    @Json(name = "id")
    public int id;
    @Json(name = "login")
    public String login;
  }


}
