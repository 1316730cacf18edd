/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves:
 * the Android service that the push service starts through com.google.firebase.MESSAGING_EVENT and
 * hands each new token and received message to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  /** Called with a new registration token; does nothing until overridden. */
  public void onNewToken(String token) {
  }

  /** Called with each received message; does nothing until overridden. */
  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
