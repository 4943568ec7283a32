/*
 * Reads a 'P' token: a base-10 x, one separator character, then a base-10 y, giving an
 * AnnotationPosition in thousandths. For x '40' and y '1000' the value is (0.04, 1.0) and 1+2+1+4
 * = 8 characters are consumed.
 */
package app.event.codec;

import app.annotation3.AnnotationPosition;
import app.util.CodecUtils;

public final class PositionParser extends TokenParser<AnnotationPosition> {
  public PositionParser() {
    super('P');
  }

  @Override
  public int parseToken(String string) {
    String rowString = string.substring(1);
    String x = CodecUtils.takeNumber(rowString);
    String columnString = string.substring(x.length() + 1 + 1);
    String y = CodecUtils.takeNumber(columnString);
    // Coordinates are sent in thousandths.
    this.value =
        new AnnotationPosition(Integer.parseInt(x, 10) / 1000.0, Integer.parseInt(y, 10) / 1000.0);
    return 1 + x.length() + 1 + y.length();
  }
}
