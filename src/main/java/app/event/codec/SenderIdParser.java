/*
 * Reads the leading '@' token: one character for the sender, then '*' or a base-10 number for the
 * annotation id, stored together as a pair. The returned count is 2 plus the id length, so '@5*'
 * consumes 3 characters.
 */
package app.event.codec;

import app.annotation3.AnnotationId;
import app.annotation3.SenderId;
import app.util.CodecUtils;
import kotlin.Pair;

public final class SenderIdParser extends TokenParser<Pair<? extends SenderId, ? extends AnnotationId>> {
  public SenderIdParser() {
    super('@');
  }

  @Override
  public int parseToken(String string) {
    String senderSubstring = string.substring(1, 2);
    // Only the single character 'L' gives SenderId.Empty. Any other character is parsed as one hex
    // digit, e.g. 'a' gives Remote(10), and a non-hex character throws NumberFormatException.
    SenderId sender = senderSubstring.hashCode() != 76 || !senderSubstring.equals("L")
      ? new SenderId.Remote(Integer.parseInt(senderSubstring, 16))
      : SenderId.Empty.INSTANCE;
    Pair<AnnotationId, Integer> resId;
    int idLength;
    if (string.charAt(2) == '*') {
      resId = new Pair<>(AnnotationId.Empty.INSTANCE, 1);
    } else {
      String string2 = string.substring(2);
      String idString = CodecUtils.takeNumber(string2);
      resId = new Pair<>(new AnnotationId.Specific(Integer.parseInt(
        idString, 10)),
        idString.length());
    }
    idLength = resId.getSecond().intValue();
    value = new Pair<>(sender, resId.getFirst());
    return idLength + 2;
  }
}
