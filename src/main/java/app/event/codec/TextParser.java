/*
 * Reads a 'T' token: a base-10 x and y in thousandths with one separator between them, one more
 * character, and then text up to the first '|'. The count covers the prefix, both numbers, both
 * single separators, the text and the closing '|'.
 */
package app.event.codec;

import app.annotation3.AnnotationPosition;
import app.annotation3.TextParameters;
import app.util.CodecUtils;

public final class TextParser extends TokenParser<TextParameters> {
  public TextParser() {
    super('T');
  }

  @Override
  public int parseToken(String string) {
    String message;
    String rowString = string.substring(1);
    String x = CodecUtils.takeNumber(rowString);
    String dividerSubstring = string.substring(x.length() + 1 + 1);
    String y = CodecUtils.takeNumber(dividerSubstring);
    // Skips the one character after y, which the encoder writes as '_'.
    String messageSubstring = string.substring(x.length() + 1 + 1 + y.length() + 1);
    message = messageSubstring;

    // The text message ends at the first '|'.
    int len = messageSubstring.length();
    // A message containing '|' is cut at its first one. Without any '|', the text runs to the end
    // and the count is one past the string's length, so the caller's substring throws and the
    // message is dropped.
    for (int i = 0; i < len; i++) {
      if (messageSubstring.charAt(i) == '|') {
        message = messageSubstring.substring(0, i);
        break;
      }
    }
    AnnotationPosition position = new AnnotationPosition(Integer.parseInt(x, 10) / 1000.0,
      Integer.parseInt(y, 10) / 1000.0);
    this.value = new TextParameters(position, message);
    return 1 + x.length() + 1 + y.length() + 1 + message.length() + 1;
  }
}
