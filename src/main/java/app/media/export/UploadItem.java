/*
 * Immutable upload entry (uuid, groupId, number) built either from a JSON object or from Metadata;
 * the Moshi @Json names match the keys the JSONObject constructor reads.
 */
package app.media.export;

import com.lanmezo.universal.media.Metadata;
import com.squareup.moshi.Json;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadItem {
    @Json(name = "uuid")
    private final String id;
    @Json(name = "groupId")
    private final String groupId;
    @Json(name = "number")
    private final int number;

    public UploadItem(JSONObject object) throws JSONException {
        this.id = object.getString("uuid");
        this.groupId = object.getString("groupId");
        this.number = object.getInt("number");
    }

    public UploadItem(Metadata metadata) {
        // Built from Metadata, the id is its filename and the group is its cloudGroup, and either
        // may be null.
        this.id = metadata.filename;
        this.groupId = metadata.cloudGroup;
        this.number = metadata.number;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

}
