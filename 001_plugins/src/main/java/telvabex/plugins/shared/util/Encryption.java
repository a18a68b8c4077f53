/*
 * Offers three independent helpers on strings. The first is raw RSA (modPow on the message bytes)
 * with keys and ciphertexts held as base-36 text. The second is a reversible byte-shifting
 * encoding framed with a seed, a version byte and a checksum, then URL-safe Base64. The third is
 * 32-bit password hashing. Hashes come in a salted MD5-based form that keeps its 12-bit salt in
 * the low bits, and an unsalted arithmetic form; validatePassword accepts either.
 */
package telvabex.plugins.shared.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

public class Encryption
{
  /**
   * RSA Private or Public Key
   */
  public static interface RSAKey
  {
    public BigInteger getModulus();
    public BigInteger getExponent();
  }

  //---------------------------------------------------------------------------

  public static class RSAPrivateKey implements RSAKey {
    public BigInteger n;
    public BigInteger d;

    public RSAPrivateKey(BigInteger n, BigInteger d) {
      this.n = n;
      this.d = d;
    }

    /**
     * Packed form is "n:d", both in base 36, the same layout toString produces.
     */
    public RSAPrivateKey(String packedKey) {
      String[] keypart = packedKey.split(":");
      n = new BigInteger(keypart[0], 36);
      d = new BigInteger(keypart[1], 36);
    }

    public BigInteger getModulus() {
      return n;
    }

    public BigInteger getExponent() {
      return d;
    }

    public String toString() {
      return n.toString(36) + ":" + d.toString(36);
    }
  }

  //---------------------------------------------------------------------------

  public static class RSAPublicKey implements RSAKey {
    public BigInteger n;
    public BigInteger e;

    public RSAPublicKey(BigInteger n, BigInteger e) {
      this.n = n;
      this.e = e;
    }

    /**
     * Same "n:e" base-36 layout as the private key.
     */
    public RSAPublicKey(String packedKey) {
      String[] keypart = packedKey.split(":");
      n = new BigInteger(keypart[0], 36);
      e = new BigInteger(keypart[1], 36);
    }

    public BigInteger getModulus() {
      return n;
    }

    public BigInteger getExponent() {
      return e;
    }

    public String toString() {
      return n.toString(36) + ":" + e.toString(36);
    }
  }

  //---------------------------------------------------------------------------

  public static class RSAKeyPair {
    public RSAPrivateKey privateKey;
    public RSAPublicKey publicKey;

    public RSAKeyPair(RSAPrivateKey privateKey, RSAPublicKey publicKey) {
      this.privateKey = privateKey;
      this.publicKey = publicKey;
    }

    /**
     * Parses "n:e:d" in base 36 and gives both keys the same modulus.
     */
    public RSAKeyPair(String packedKeyPair) {
      String[] keypart = packedKeyPair.split(":");
      BigInteger n = new BigInteger(keypart[0], 36);
      BigInteger e = new BigInteger(keypart[1], 36);
      BigInteger d = new BigInteger(keypart[2], 36);

      this.privateKey = new RSAPrivateKey(n, d);
      this.publicKey = new RSAPublicKey(n, e);
    }

    public String toString() {
      return privateKey.n.toString(36).toUpperCase() + ":" + privateKey.d.toString(36).toUpperCase() + ":" + publicKey.e.toString(36).toUpperCase();
    }
  }

  //---------------------------------------------------------------------------

  public static String rsaEncrypt(String plain, RSAKey publicKey) throws Exception {
    if ((plain == null) || (plain.length() == 0)) {
      return "";
    }

    byte[] bytesToEncrypt = plain.getBytes("UTF-8");
    // A UTF-8 lead byte with its high bit set would make the BigInteger negative, so a zero byte
    // is put in front to keep the message positive; rsaDecrypt strips it.
    if (bytesToEncrypt[0] < 0) {
      byte[] prefixedCopy = new byte[(bytesToEncrypt.length + 1)];
      System.arraycopy(bytesToEncrypt, 0, prefixedCopy, 1, bytesToEncrypt.length);
      bytesToEncrypt = prefixedCopy;
    }

    // This length check avoids the very bad case where the modulus is smaller than the value
    if (bytesToEncrypt.length >= publicKey.getModulus().toByteArray().length) {
      throw new IllegalArgumentException("String too long");
    }
    // Example: "A" gives the single byte 65, so m is 65 and the result is 65^e mod n written in
    // base 36.
    BigInteger m = new BigInteger(bytesToEncrypt);
    BigInteger c = m.modPow(publicKey.getExponent(), publicKey.getModulus());
    String encrypted = c.toString(36);
    return encrypted;
  }

  //---------------------------------------------------------------------------

  public static String rsaDecrypt(String encrypted, RSAKey privateKey){
    if ((encrypted == null) || (encrypted.length() == 0)) {
      return "";
    }

    // Here m holds the ciphertext and c the recovered message number.
    BigInteger m = new BigInteger(encrypted, 36);
    BigInteger c = m.modPow(privateKey.getExponent(), privateKey.getModulus());
    String plain = encrypted;
    try {
      // toByteArray adds a leading zero byte when the top bit is set, reproducing the prefix
      // rsaEncrypt added.
      plain = new String(c.toByteArray(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    if (plain.charAt(0) == '\0') {
      plain = plain.substring(1);
    }

    return plain;
  }

  //---------------------------------------------------------------------------

  private static final Base64.Encoder base64UrlEncoder = Base64.getUrlEncoder();
  private static final Base64.Decoder base64UrlDecoder = Base64.getUrlDecoder();

  //---------------------------------------------------------------------------

  public static String simpleEncrypt(String text, String salt)
  {
    try {
      if ((text == null) || (text.length() == 0)) {
        return null;
      }

      byte[] bytes = text.getBytes("UTF-8");
      int seed;
      if (salt != null) {
        // With a salt the seed comes from the hash of text plus salt, so the same inputs always
        // give the same output; without one the seed is random.
        seed = (text + salt).hashCode();
      }
      else {
        // Random negative number
        seed = (int)(Math.random() * (double)0x80000000);
      }

      // Layout: 4 seed bytes, 1 version byte, the payload, then a 4-byte checksum, hence 9 extra
      // bytes.
      byte[] encryptedBuffer = new byte[9 + bytes.length];
      writeInt(encryptedBuffer, 0, seed);
      // Version 1 is stored XORed with the first seed byte; simpleDecrypt reverses the XOR and
      // rejects any other value.
      encryptedBuffer[4] = (byte)((1 ^ encryptedBuffer[0]) & 0xFF); // Encryption version
      for (int b = 0; b < bytes.length; b++) {
        // Each byte is shifted by the next value of this sequence, which simpleDecrypt replays
        // from the stored seed; from seed 0 the shifts are 112345 then 824245. The first step may
        // overflow int from an arbitrary seed, but both sides wrap identically, and later values
        // stay below 999997 in magnitude so the product fits.
        seed = (seed * 1297 + 112345) % 999997;
        encryptedBuffer[5 + b] = encodeByte(bytes[b], seed);
      }
      // String.hashCode of the plain text, compared after decoding to detect a wrong or altered
      // input.
      int checksum = text.hashCode();
      writeInt(encryptedBuffer, bytes.length + 5, checksum);

      return base64UrlEncoder.encodeToString(encryptedBuffer);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  //---------------------------------------------------------------------------

  public static String simpleDecrypt(String text) throws IllegalArgumentException
  {
    try {
      if ((text == null) || (text.length() == 0)) {
        return null;
      }

      byte[] encryptedBuffer = base64UrlDecoder.decode(text);
      int seed = readInt(encryptedBuffer, 0);
      // Mirrors the XOR used when the version byte was written.
      int version = (encryptedBuffer[4] ^ encryptedBuffer[0]) & 0xFF;
      if (version != 1) {
        throw new IllegalArgumentException("Encryption version mismatch");
      }
      byte[] bytes = new byte[encryptedBuffer.length - 9];
      for (int b = 0; b < bytes.length; b++) {
        seed = (seed * 1297 + 112345) % 999997;
        // Negating the shift undoes encodeByte, because only the low 8 bits survive and (b + s) -
        // s leaves b modulo 256.
        bytes[b] = encodeByte(encryptedBuffer[b + 5], -seed);
      }
      String decryptedText = new String(bytes, "UTF-8");

      // The checksum sits in the last four bytes; the payload is the decoded length minus 9.
      int checksum = readInt(encryptedBuffer, encryptedBuffer.length - 4);
      if (checksum != decryptedText.hashCode()) {
        throw new IllegalArgumentException("Encryption checksum mismatch");
      }

      return decryptedText;
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  //---------------------------------------------------------------------------

  private static void writeInt(byte[] bytes, int pos, int i)
  {
    bytes[pos + 0] = (byte)((i >> 24) & 0xFF);
    bytes[pos + 1] = (byte)((i >> 16) & 0xFF);
    bytes[pos + 2] = (byte)((i >>  8) & 0xFF);
    bytes[pos + 3] = (byte)( i        & 0xFF);
  }

  //---------------------------------------------------------------------------

  private static int readInt(byte[] bytes, int pos)
  {
    // Big-endian: the 24-bit shift pushes out the first byte's sign extension, and the other bytes
    // are masked, reversing writeInt.
    return (bytes[pos + 0] << 24) |
           (bytes[pos + 1] << 16) & 0xFF0000 |
           (bytes[pos + 2] <<  8) & 0x00FF00 |
            bytes[pos + 3]        & 0x0000FF;
  }

  //---------------------------------------------------------------------------

  private static byte encodeByte(byte b, int offset) {
    // Only the low 8 bits are kept, so a negative sum or offset still round-trips.
    return (byte)(((b + offset) % 256) & 0xFF);
  }

  //---------------------------------------------------------------------------

  public static boolean validatePassword(String password, int hash)
  {
    // Salted hashes carry their salt in the low 12 bits, so it is read back from the stored hash
    // and the hash recomputed.
    int salt = hash & 0xFFF;
    int newHash = newPasswordHash(password, salt);
    if (hash == newHash) {
      return true;
    }

    // Falls back to the unsalted form when the salted one does not match.
    int oldHash = oldPasswordHash(password);
    return (hash == oldHash);
  }

  //---------------------------------------------------------------------------

  public static int encodePassword(String password) {
    boolean useSalt = true;
    // A leading "OLD=" or "NEW=" chooses the hash form and is removed before hashing; with no
    // prefix the salted form is used.
    if ((password != null) && password.startsWith("OLD=")) {
      password = password.substring(4);
      useSalt = false;
    }
    else if ((password != null) && password.startsWith("NEW=")) {
      password = password.substring(4);
      useSalt = true;
    }

    return encodePassword(password, useSalt);
  }

  //---------------------------------------------------------------------------

  public static int encodePassword(String password, boolean useSalt)
  {
    if (useSalt) {
      // Salt is in 0..4095, the 12 bits that newPasswordHash keeps.
      int salt = (int)(Math.random() * 4096.0);
      return newPasswordHash(password, salt);
    }
    else {
      return oldPasswordHash(password);
    }
  }

  //---------------------------------------------------------------------------

  private static int newPasswordHash(String password, int salt)
  {
    if ((password == null) || (password.length() == 0)) {
      // Null or empty passwords hash to 0 in both forms, so they match a stored 0.
      return 0;
    }

    if ((salt < 0) || (salt > 4095)) {
      throw new IllegalArgumentException();
    }
    // Salt 0 is stored as 1.
    if (salt == 0) {
      salt = 1;
    }

    long total = 0;

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // The salt enters the digest as two bytes, low byte first.
      md.update(new byte[] {(byte)salt, (byte)(salt >> 8)});
      md.update(password.getBytes("UTF-8"));
      byte[] digest = md.digest();
      for (int i = 0; i < digest.length; i++) {
        // Folds the 16 MD5 bytes by multiplying by 8 and adding; the long wraps on overflow.
        total = total * 8 + (digest[i] & 0xFF);
      }
    }
    catch (Exception ex) {
      throw new Error(ex);
    }

    // Clears the low 12 bits and puts the salt there; the cast keeps the low 32 bits.
    return (int)((total & 0xFFFFFFFFFFFFF000L) | salt);
  }

  //---------------------------------------------------------------------------

  private static int oldPasswordHash(String password)
  {
    if ((password == null) || (password.length() == 0)) {
      return 0;
    }

    int hash = password.length();

    // Example: "ab" starts at 2, then 2*11+97+0 = 119, then 119*11+98+1 = 1408.
    for (int i = 0; i < password.length(); i++)
      hash = (hash * 11) + password.charAt(i) + i;

    // A result of zero is reported as 1, leaving 0 only for null or empty passwords.
    return (hash == 0) ? 1 : hash;
  }
}
