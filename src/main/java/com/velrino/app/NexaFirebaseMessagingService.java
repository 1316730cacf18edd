/*
 * Receives push messages and routes them to notifications. Title and body start from the data
 * fields, then the notification fields override them, then a successfully decrypted cipher payload
 * replaces the body. The data "type" then picks call cancel, update, incoming call or a plain chat
 * notification, checked in that order. Refreshed tokens are saved to FcmTokenStore.
 */
package com.velrino.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NexaFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onCreate() {
    super.onCreate();
    NexaNotifications.createChannel(this);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    FcmTokenStore.save(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    Map<String, String> data = message.getData();

    String title = valueOr(data.get("title"), "Nexa");
    String body = valueOr(data.get("body"), "Новое сообщение");
    if (message.getNotification() != null) {
      if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
      if (message.getNotification().getBody() != null) body = message.getNotification().getBody();
    }

    // Локально расшифровываем E2EE-сообщение и показываем реальный текст, а не "Новое сообщение".
    String cipher = data.get("cipher");
    String cipherKey = data.get("cipherKey");
    // Both cipher fields must be present. The recipient id may be null, in which case the key
    // store falls back to any saved key.
    if (cipher != null && !cipher.isEmpty() && cipherKey != null && !cipherKey.isEmpty()) {
      String recipientId = data.get("to");
      String plain = NexaCrypto.decryptPushText(this, recipientId, cipher, cipherKey);
      if (!plain.isEmpty()) {
        String author = valueOr(data.get("author"), "");
        body = author.isEmpty() ? plain : author + ": " + plain;
      }
    }

    if ("call-cancel".equals(data.get("type"))) {
      NexaNotifications.cancelCall(this);
      return;
    }

    if ("update".equals(data.get("type"))) {
      int versionCode = 0;
      // A missing or non-numeric versionCode stays 0, and the update notice then shows
      // unconditionally. Otherwise it shows only when this build's code (21) is lower: 22 shows,
      // 21 does not.
      try { versionCode = Integer.parseInt(data.get("versionCode")); } catch (Exception ignored) {}
      if (versionCode == 0 || BuildConfig.VERSION_CODE < versionCode) {
        NexaNotifications.showUpdate(this, title, body);
      }
      return;
    }

    if ("call".equals(data.get("type"))) {
      String callId = data.get("callId");
      String caller = data.get("caller");
      if (caller == null || caller.isEmpty()) caller = data.get("from");
      NexaNotifications.showCall(this, title, body, caller, callId);
      return;
    }

    NexaNotifications.show(this, title, body, data.get("chatId"));
  }

  private static String valueOr(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }
}
