package app.event.codec;

/**
 * Parses one token that starts with a fixed prefix character and keeps the last decoded value.
 */
public abstract class TokenParser<T> {

  public T value;
  public final char prefix;

  public TokenParser(char prefix) {
    this.prefix = prefix;
  }

  // Parses the token at the start of the string and returns the number of characters it takes.
  public abstract int parseToken(String string);
}
