package edu.mit.touchstone.cams.helper;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 *  SHA-1 password hashes, as MariaDB's SHA1(CONCAT(salt, password)) makes them
 */
public class SHA1DigestUtil
{

  /**
   * Return whether the lower-case hex SHA-1 of the salt followed by the
   * password is the stored hash.
   */
  public boolean checkPasswordHash (String password, String hash, String salt)
      throws Exception
  {
    byte[] digest = MessageDigest.getInstance("SHA-1").digest((salt + password).getBytes("UTF-8"));
    // %040x keeps leading zero digits; the stored hash must be exactly 40 lower-case hex
    // characters.
    return String.format("%040x", new BigInteger(1, digest)).equals(hash);
  }
}
