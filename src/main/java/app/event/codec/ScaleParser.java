/*
 * Reads an 'S' token's base-10 percentage into an AnnotationScale. The encoder omits a scale of
 * 100, so a missing token leaves the value null.
 */
package app.event.codec;

import app.annotation3.AnnotationScale;
import app.util.CodecUtils;

public final class ScaleParser extends TokenParser<AnnotationScale> {
  public ScaleParser() {
    super('S');
  }

  @Override
  public int parseToken(String string) {
    String substring = string.substring(1);
    String value = CodecUtils.takeNumber(substring);
    this.value = new AnnotationScale(Integer.parseInt(value, 10));
    return 1 + value.length();
  }
}
