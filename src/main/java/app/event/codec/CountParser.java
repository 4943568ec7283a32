/*
 * Reads an 'N' token: the number CodecUtils.takeNumber finds after the prefix, parsed as base 10
 * into a ResourceId, consuming the prefix plus that number's characters.
 */
package app.event.codec;

import app.annotation3.ResourceId;
import app.util.CodecUtils;

public final class CountParser extends TokenParser<ResourceId> {
  public CountParser() {
    super('N');
  }

  @Override
  public int parseToken(String string) {
    String numberString = string.substring(1);
    String count = CodecUtils.takeNumber(numberString);
    this.value = new ResourceId(Integer.parseInt(count, 10));
    return 1 + count.length();
  }
}
