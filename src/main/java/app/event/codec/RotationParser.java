/*
 * Reads an 'R' token's base-10 number into an AnnotationRotation. The encoder sends a negative
 * angle plus 360, so -90 arrives as 270 and is kept as 270 here.
 */
package app.event.codec;

import app.annotation3.AnnotationRotation;
import app.util.CodecUtils;

public final class RotationParser extends TokenParser<AnnotationRotation> {
  public RotationParser() {
    super('R');
  }

  @Override
  public int parseToken(String string) {
    String substring = string.substring(1);
    String value = CodecUtils.takeNumber(substring);
    this.value = new AnnotationRotation(Integer.parseInt(value, 10));
    return 1 + value.length();
  }
}
