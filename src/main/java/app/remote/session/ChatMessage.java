/*
 * Turns a JSON chat payload into an unread incoming message, mapping the wire keys msg, from and
 * role onto its content, sender id and role.
 */
package app.remote.session;

import com.lanmezo.universal.internal.messaging.Message;
import com.squareup.moshi.Json;

import app.session.state.JsonMapper;

public final class ChatMessage {

  @Json(name = "msg")
  private final String content;
  @Json(name = "from")
  private final String uid;
  @Json(name = "role")
  private final String role;

  public ChatMessage(String content, String uid, String role) {
    this.content = content;
    this.uid = uid;
    this.role = role;
  }

  public static Message.Incoming parse(String json) {
    // A null input, or a null result from the mapper, gives null rather than a message.
    if (json == null) return null;
    ChatMessage msg = JsonMapper.fromJson(ChatMessage.class, json);
    if (msg == null) return null;
    // The timestamp is the local clock at parse time, not a value from the payload.
    Message.Incoming m = new Message.Incoming(System.currentTimeMillis(), msg.uid, msg.content,
        msg.role, null);
    m.read = false;
    return m;
  }
}
