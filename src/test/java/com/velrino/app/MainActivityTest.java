package com.velrino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private NexaFirebaseMessagingService service;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = Robolectric.buildService(NexaFirebaseMessagingService.class).create().get();
  }

  @Test
  public void chatTapOpensTheChat() {
    service.onMessageReceived(new RemoteMessage(Map.of("chatId", "c1"), null));
    Intent tap = NexaFirebaseMessagingServiceTest.saved(notification("c1", 1).contentIntent);
    assertEquals(BuildConfig.PULSE_BASE_URL + "?chatId=c1", web(start(tap)).getLastLoadedUrl());
  }

  @Test
  public void declineTapRemovesTheCall() {
    service.onMessageReceived(new RemoteMessage(
        Map.of("type", "call", "from", "u7", "callId", "k1"), null));
    Intent tap = NexaFirebaseMessagingServiceTest.saved(notification("nexa-call", 2).extras
        .getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
    String url = web(start(tap)).getLastLoadedUrl();
    assertTrue(url, url.contains("callAction=decline") && url.contains("callId=k1"));
    assertNull(notification("nexa-call", 2));
  }

  @Test
  public void webAppReachesTokenAndKeyStores() {
    service.onNewToken("token-1");
    MainActivity activity = start(null);
    ShadowWebView web = web(activity);
    assertEquals(BuildConfig.PULSE_BASE_URL, web.getLastLoadedUrl());
    MainActivity.NexaBridge bridge = (MainActivity.NexaBridge) web.getJavascriptInterface("NexaAndroid");
    assertEquals("token-1", bridge.getPushToken());
    bridge.saveDeviceKey("acc1", "{\"kty\":\"RSA\"}");
    assertEquals("{\"kty\":\"RSA\"}", NexaKeyStore.get(activity, "acc1"));
    bridge.clearDeviceKey("acc1");
    assertEquals("", NexaKeyStore.get(activity, "acc1"));
  }

  private Notification notification(String tag, int id) {
    return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(tag, id);
  }

  private static MainActivity start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  private static ShadowWebView web(MainActivity activity) {
    return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
  }
}
