/*
 * Computes hex digests: the MD5 of a file, or the SHA-512 of a UTF-8 string with an optional
 * suffix, and checks a file against an expected MD5. Each public method opens an InputStream and
 * hands it to calculateHash. That method reads the stream in 8 KB chunks, turns the digest into
 * lowercase hex and closes the stream itself, so callers must not reuse it. A failed algorithm
 * lookup or file open is logged and returns null, while a read error becomes a RuntimeException.
 */
package com.bravaro.dev.android.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

  private static final String TAG = HashUtil.class.getName();

  private static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  private static String calculateHash(String hash, InputStream is, String pass) {
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance(hash);
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "Exception while getting digest for " + hash, e);
      return null;
    }

    byte[] buffer = new byte[8192];
    int read;
    try {
      while ( (read = is.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
      // When pass is non-empty, its bytes are fed into the digest after the stream content, so the
      // result is the hash of the content followed by pass.
      byte[] md5sum = isEmpty(pass) ? digest.digest() : digest.digest(pass.getBytes());
      // Signum 1 reads the bytes as a non-negative number, so toString(16) never starts with a
      // minus sign, but leading zero nibbles are dropped from the text.
      BigInteger bigInt = new BigInteger(1, md5sum);
      String output = bigInt.toString(16);
      // Left-pads to 32 characters with zeros, e.g. "abc" becomes 29 zeros followed by "abc",
      // which restores the dropped zeros of an MD5; longer output passes through unchanged.
      output = String.format("%32s", output).replace(' ', '0');
      return output;
    } catch (IOException e) {
      throw new RuntimeException("Unable to process file for MD5", e);
    } finally {
      // The stream is closed here on success, on IOException and on any other exception.
      ZMIOUtil.close(is);
    }
  }

  public static String calculateMD5(File file) {
    FileInputStream fis;
    try {
      fis = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Exception while getting FileInputStream", e);
      return null;
    }
    return calculateHash("MD5", fis, null);
  }

  public static String calculateSha512(String str, String pass) {
    final InputStream fis = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
    return calculateHash("SHA-512", fis, pass);
  }

  public static boolean checkMD5(String md5, File updateFile) {
    if (isEmpty(md5) || updateFile == null) {
      Log.e(TAG, "MD5 string empty or updateFile null");
      return false;
    }

    String calculatedDigest = calculateMD5(updateFile);
    if (calculatedDigest == null) {
      Log.e(TAG, "calculatedDigest null");
      return false;
    }

    Log.v(TAG, "Calculated digest: " + calculatedDigest);
    Log.v(TAG, "Provided digest: " + md5);

    // Case-insensitive, so an uppercase expected hash matches the lowercase computed one.
    return calculatedDigest.equalsIgnoreCase(md5);
  }
}
