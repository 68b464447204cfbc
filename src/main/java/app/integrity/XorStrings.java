/*
 * Holds two byte tables and turns each into the expected-value string that IntegrityCheck.verify
 * compares against; decodeFirst and decodeSecond differ only in table and seed.
 */
package app.integrity;

public abstract class XorStrings {

  public static final byte[] cipherA = { 31, 9, 121, -62, -76, 7, -24, -114, -100, 83, -115, 3, -82, 71, -119, -101, 92, 83, 59, 0, 66, -30, 115, -115, 53, 86, 48, -29, 43, -17, -110, 19, -111, 28, 112, 25, 76, 117, -72, -4, 20, 76, 52, -12, 86, -83, 87, 74, 31, 50, -6, 1, 12, 23, -18, 112, -50, 50, 85, -93, 54, 66, -21, 55 };
  public static final byte[] cipherB = { 9, 75, -55, -88, 79, 98, 126, 102, -9, 6, 123, -72, 115, -53, 107, -110, 60, 40, -100, 57, -13, -67, 70, 55, 123, 57, -50, 86, 90, 28, 37, 73, 56, 30, 98, -27, 57, 13, -127, -82, 29, -31, 22, 99, -105, -86, -90, 100, 63, 47, 15, -44, -107, 76, -76, 78, -95, 87, -79, 4, 120, 20, 109, -109 };

  public static String decodeFirst() {
    return decodeXor(cipherA, 1343015599);
  }

  public static String decodeSecond() {
    return decodeXor(cipherB, 693323417);
  }

  // XOR each byte with the high byte of a linear congruential sequence.
  public static String decodeXor(byte[] enc, int seed) {
    // Produces one char per byte, each in 0..255, so the output length equals the input length.
    char[] out = new char[enc.length];
    int s = seed;
    for (int i = 0; i < enc.length; i++) {
      // The int arithmetic wraps on overflow, and the first key byte comes from the already
      // advanced state rather than from the seed itself.
      s = s * 1103515245 + 12345;
      out[i] = (char) ((enc[i] ^ (s >>> 24)) & 0xFF);
    }
    return new String(out);
  }
}
