/*
 * Stores device private keys as JWK strings in private preferences, one entry per account under a
 * "jwk:"-prefixed key.
 */
package com.velrino.app;

import android.content.Context;
import android.content.SharedPreferences;

final class NexaKeyStore {
  private static final String PREFS = "nexa_device_keys";

  private NexaKeyStore() {
  }

  static void save(Context context, String accountId, String privateKeyJwk) {
    if (accountId == null || accountId.isEmpty()) return;
    if (privateKeyJwk == null || privateKeyJwk.isEmpty()) return;
    prefs(context).edit().putString(keyFor(accountId), privateKeyJwk).apply();
  }

  static String get(Context context, String accountId) {
    // Lookup tries the exact account first. On a null or empty id, or on a miss, it returns the
    // first non-empty string value found while iterating the whole file, so with several saved
    // accounts the result does not depend on the id.
    if (accountId != null && !accountId.isEmpty()) {
      String exact = prefs(context).getString(keyFor(accountId), "");
      if (!exact.isEmpty()) return exact;
    }
    // Fall back to any saved device key.
    for (Object value : prefs(context).getAll().values()) {
      if (value instanceof String && !((String) value).isEmpty()) {
        return (String) value;
      }
    }
    return "";
  }

  static void clear(Context context, String accountId) {
    if (accountId == null || accountId.isEmpty()) return;
    prefs(context).edit().remove(keyFor(accountId)).apply();
  }

  private static String keyFor(String accountId) {
    return "jwk:" + accountId;
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
