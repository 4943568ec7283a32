/*
 * Reads an 'L' token: two base-10 numbers with one separator character between them, each divided
 * by 1000.0 into an AnnotationPosition. For x '250' and y '500' the value is (0.25, 0.5) and
 * 1+3+1+3 = 8 characters are consumed.
 */
package app.event.codec;

import app.annotation3.AnnotationPosition;
import app.util.CodecUtils;

public final class LocationParser extends TokenParser<AnnotationPosition> {
  public LocationParser() {
    super('L');
  }

  @Override
  public int parseToken(String string) {
    String rowString = string.substring(1);
    String x = CodecUtils.takeNumber(rowString);
    String columnString = string.substring(x.length() + 1 + 1);
    String y = CodecUtils.takeNumber(columnString);
    // Coordinates are sent in thousandths.
    this.value = new AnnotationPosition(Integer.parseInt(x, 10) / 1000.0, Integer.parseInt(y, 10) / 1000.0);
    return 1 + x.length() + 1 + y.length();
  }
}
