/*
 * Reads a 'C' token as exactly the six characters after the prefix into a Color2, consuming seven
 * characters in all.
 */
package app.event.codec;

import app.annotation3.Color2;

public final class ColorParser extends TokenParser<Color2> {
  public ColorParser() {
    super('C');
  }

  @Override
  public int parseToken(String string) {
    String value = string.substring(1, 7);
    this.value = new Color2(value);
    return 1 + value.length();
  }
}
