package com.velrino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NexaFirebaseMessagingServiceTest {
  private NexaFirebaseMessagingService service;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = Robolectric.buildService(NexaFirebaseMessagingService.class).create().get();
    notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void newTokenIsKeptAndBlankOneIsNot() {
    service.onNewToken("token-1");
    service.onNewToken("  ");
    assertEquals("token-1", FcmTokenStore.get(service));
  }

  @Test
  public void chatMessageOpensItsChat() {
    receive(null, "title", "Ann", "body", "hi", "chatId", "c1");
    Notification n = notifications.getNotification("c1", 1);
    assertEquals("nexa_messages", n.getChannelId());
    assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = saved(n.contentIntent);
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("OPEN_CHAT", tap.getAction());
    assertEquals("c1", tap.getStringExtra("chatId"));
  }

  @Test
  public void notificationPayloadWinsAndNothingIsPostedWithoutPermission() {
    receive(new RemoteMessage.Notification("Bob", "yo"), "title", "Ann", "body", "hi", "chatId", "c1");
    Notification n = notifications.getNotification("c1", 1);
    assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("yo", n.extras.getString(Notification.EXTRA_TEXT));

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    receive(null, "body", "hi", "chatId", "c2");
    assertNull(notifications.getNotification("c2", 1));
  }

  @Test
  public void encryptedMessageShowsDecryptedTextOrLabel() throws Exception {
    KeyPair pair = savedDeviceKey("acc1");
    receive(null, "to", "acc1", "author", "Ann", "chatId", "c1", "body", "fallback",
        "payload", "{\"type\":\"text\",\"text\":\"secret\"}", pair);
    assertEquals("Ann: secret", text("c1"));

    receive(null, "to", "acc1", "chatId", "c2", "payload", "{\"type\":\"image\",\"text\":\"\"}", pair);
    assertEquals("Фото", text("c2"));
  }

  @Test
  public void encryptedMessageWithOtherKeyKeepsFallback() throws Exception {
    savedDeviceKey("acc1");
    KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    receive(null, "to", "acc1", "chatId", "c1", "body", "fallback",
        "payload", "{\"type\":\"text\",\"text\":\"secret\"}", other);
    assertEquals("fallback", text("c1"));
  }

  @Test
  public void callIsPostedWithItsExtrasAndCancelled() {
    receive(null, "type", "call", "title", "Ann", "from", "u7", "callId", "k1");
    Notification n = notifications.getNotification("nexa-call", 2);
    assertEquals("nexa_calls_v2", n.getChannelId());
    assertCall(saved(n.fullScreenIntent), "CALL_INCOMING");
    assertCall(saved(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)), "CALL_accept");
    assertCall(saved(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)), "CALL_decline");

    receive(null, "type", "call-cancel");
    assertNull(notifications.getNotification("nexa-call", 2));
  }

  @Test
  public void updateIsShownOnlyForNewerOrUnknownVersion() {
    receive(null, "type", "update", "versionCode", "21");
    assertNull(notifications.getNotification("nexa-update", 3));
    receive(null, "type", "update");
    assertNotNull(notifications.getNotification("nexa-update", 3));
    service.getSystemService(NotificationManager.class).cancelAll();
    receive(null, "type", "update", "versionCode", "22");
    assertNotNull(notifications.getNotification("nexa-update", 3));
  }

  private void assertCall(Intent intent, String action) {
    assertEquals(action, intent.getAction());
    assertEquals("u7", intent.getStringExtra("callFrom"));
    assertEquals("k1", intent.getStringExtra("callId"));
  }

  private String text(String chatId) {
    return notifications.getNotification(chatId, 1).extras.getString(Notification.EXTRA_TEXT);
  }

  static Intent saved(PendingIntent pending) {
    return shadowOf(pending).getSavedIntent();
  }

  /**
   * Delivers a message as the push service does. Pairs are data fields; with a trailing key pair,
   * the "payload" field is sealed into "cipher" and "cipherKey" as a sender does.
   */
  void receive(RemoteMessage.Notification notification, Object... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int i = 0; i + 1 < pairs.length; i += 2) data.put((String) pairs[i], (String) pairs[i + 1]);
    if (pairs.length % 2 == 1) {
      try {
        seal(data, data.remove("payload"), (KeyPair) pairs[pairs.length - 1]);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
    service.onMessageReceived(new RemoteMessage(data, notification));
  }

  private static void seal(Map<String, String> data, String payload, KeyPair recipient) throws Exception {
    byte[] aesKey = new byte[32];
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(aesKey);
    new SecureRandom().nextBytes(iv);
    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
    byte[] sealed = aes.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, recipient.getPublic(), new OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
    Base64.Encoder b64 = Base64.getEncoder();
    data.put("cipher", new JSONObject().put("iv", b64.encodeToString(iv))
        .put("data", b64.encodeToString(sealed)).toString());
    data.put("cipherKey", b64.encodeToString(rsa.doFinal(aesKey)));
  }

  /** Saves a new key pair's private key as the JWK that the web app exports. */
  private KeyPair savedDeviceKey(String accountId) throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
    BigInteger[] values = {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
        k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
    String[] names = {"n", "e", "d", "p", "q", "dp", "dq", "qi"};
    JSONObject jwk = new JSONObject().put("kty", "RSA");
    for (int i = 0; i < names.length; i++) {
      jwk.put(names[i], Base64.getUrlEncoder().withoutPadding().encodeToString(values[i].toByteArray()));
    }
    NexaKeyStore.save(service, accountId, jwk.toString());
    return pair;
  }
}
