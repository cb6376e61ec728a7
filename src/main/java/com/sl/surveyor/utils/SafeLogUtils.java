package com.sl.surveyor.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Formats log-safe descriptions without exposing credential or data contents.
 */
public final class SafeLogUtils {
  private SafeLogUtils() {
  }

  /**
   * Describes a map by key names only. Any requested keys are omitted from the
   * description.
   */
  public static String describeKeys(Map<String, ?> values, String... excludedKeys) {
    // Null and empty maps give the same text.
    if (values == null || values.isEmpty()) {
      return "0 keys []";
    }
    Set<String> exclusions = excludedKeys == null || excludedKeys.length == 0
        ? Collections.<String>emptySet()
        : new HashSet<String>(Arrays.asList(excludedKeys));
    // The sorted set keeps the output stable regardless of map order. Null keys are dropped.
    Set<String> keys = new TreeSet<String>();
    for (String key : values.keySet()) {
      if (key != null && !exclusions.contains(key)) {
        keys.add(key);
      }
    }
    // The count reflects keys left after exclusions.
    return keys.size() + " keys " + keys;
  }

  /**
   * Describes text by size and SHA-256 fingerprint without retaining contents.
   */
  public static String describeText(CharSequence value) {
    if (value == null) {
      return "null text";
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // UTF-8 bytes are hashed, so equal texts always give equal fingerprints.
      byte[] hash = digest.digest(value.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder hexadecimal = new StringBuilder(hash.length * 2);
      for (byte current : hash) {
        // Masking makes each byte exactly two lowercase hex digits; 32 bytes give 64 characters.
        hexadecimal.append(String.format("%02x", current & 0xff));
      }
      // The length is in UTF-16 chars, not bytes.
      return value.length() + " characters, SHA-256 " + hexadecimal;
    } catch (NoSuchAlgorithmException e) {
      return value.length() + " characters, fingerprint unavailable";
    }
  }
}
