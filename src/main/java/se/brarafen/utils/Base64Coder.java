package se.brarafen.utils;

import java.util.Base64;

/**
 * Base64 encoding and decoding; malformed input to decode throws IllegalArgumentException.
 */
public class Base64Coder
{
  /**
   * Uses the basic Base64 alphabet with padding and no line breaks.
   */
  public static char[] encode(byte[] in)
  {
    return Base64.getEncoder().encodeToString(in).toCharArray();
  }

  public static byte[] decode(String s)
  {
    return Base64.getDecoder().decode(s);
  }
}
