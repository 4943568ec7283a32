/*
 * Reads the bare 'D' token that the encoder writes for a deletion, setting the value to true and
 * consuming one character.
 */
package app.event.codec;

public final class DraftFlagParser extends TokenParser<Boolean> {
  public DraftFlagParser() {
    super('D');
  }

  @Override
  public int parseToken(String string) {
    value = true;
    return 1;
  }
}
