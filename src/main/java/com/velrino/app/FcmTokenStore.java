/*
 * Keeps the latest push registration token in a private preferences file, written on each token
 * refresh and read back later.
 */
package com.velrino.app;

import android.content.Context;
import android.content.SharedPreferences;

final class FcmTokenStore {
  private static final String PREFS = "nexa_push";
  private static final String TOKEN = "fcm_token";

  private FcmTokenStore() {
  }

  static void save(Context context, String token) {
    // Null or blank tokens are dropped, so a token already stored is never replaced by empty text.
    if (context == null || token == null || token.trim().isEmpty()) return;
    prefs(context).edit().putString(TOKEN, token).apply();
  }

  static String get(Context context) {
    if (context == null) return "";
    return prefs(context).getString(TOKEN, "");
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
