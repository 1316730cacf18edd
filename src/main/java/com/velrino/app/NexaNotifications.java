/*
 * Builds and posts the app's notifications for chat messages, incoming calls and update prompts,
 * each under its own tag and id so they replace or cancel independently. Messages and updates
 * share the high-importance messages channel, while calls use a separate channel with ringtone,
 * vibration and lockscreen visibility. Every tap opens MainActivity with an action string and
 * extras that say what to open. On Android 13 and later each show method does nothing when
 * notification permission is missing.
 */
package com.velrino.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

final class NexaNotifications {
  static final String CHANNEL_ID = "nexa_messages";
  /**
   * A channel's sound and vibration cannot be changed after creation, so this id must change
   * whenever those settings change.
   */
  static final String CALL_CHANNEL_ID = "nexa_calls_v2";
  /**
   * These ids combine with tags: messages use the chat id as their tag, while calls and updates
   * use fixed tags, so each chat keeps a single notification.
   */
  private static final int MESSAGE_NOTIFICATION_ID = 1;
  private static final int CALL_NOTIFICATION_ID = 2;
  private static final int UPDATE_NOTIFICATION_ID = 3;

  /**
   * The pattern starts at once (0 ms delay), then alternates 800 ms of vibration with 800 ms
   * pauses: three pulses, 4.8 s in all.
   */
  private static final long[] CALL_VIBRATION = {0, 800, 800, 800, 800, 800, 800};

  private NexaNotifications() {
  }

  /**
   * Channels exist only from Android 8.0. Re-creating an existing channel is harmless, which lets
   * the show methods call this every time.
   */
  static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Messages",
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Incoming Nexa Messenger messages");
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(channel);
  }

  static void createCallChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;

    NotificationChannel channel = new NotificationChannel(
        CALL_CHANNEL_ID,
        "Calls",
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Incoming Nexa calls");

    AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    // Falls back from the default ringtone to the notification sound; with neither, the channel
    // keeps the default sound it was constructed with.
    Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    if (ringtone == null) ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (ringtone != null) {
      channel.setSound(ringtone, attrs);
    }

    channel.enableVibration(true);
    channel.setVibrationPattern(CALL_VIBRATION);
    channel.enableLights(true);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Any failure here is swallowed, so the channel is still created without the Do Not Disturb
    // bypass.
    try { channel.setBypassDnd(true); } catch (Throwable ignored) {}

    manager.createNotificationChannel(channel);
  }

  static void show(Context context, String title, String body, String chatId) {
    // Android 13 needs the POST_NOTIFICATIONS runtime permission; without it the message is
    // dropped, not queued.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      return;
    }
    createChannel(context);
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction("OPEN_CHAT");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (chatId != null) {
      intent.putExtra("chatId", chatId);
    }
    // The request code is the chat id's hash, giving each chat its own PendingIntent, whose extras
    // FLAG_UPDATE_CURRENT refreshes; a null chat uses 0.
    PendingIntent pending = PendingIntent.getActivity(
        context,
        chatId == null ? 0 : chatId.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
    builder
        .setContentTitle(title == null || title.isEmpty() ? "Nexa" : title)
        .setContentText(body == null || body.isEmpty() ? "Новое сообщение" : body)
        .setSmallIcon(R.drawable.ic_stat_nexa)
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setShowWhen(true);

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Tag and id together identify the notification: a second message in the same chat replaces
    // the first, while different chats stack. Null or empty chat ids share the "nexa" tag.
    manager.notify(tagFor(chatId), MESSAGE_NOTIFICATION_ID, builder.build());
  }

  /**
   * Uses the same tag rule as show, so it must receive the same chat id that show was given.
   */
  static void cancel(Context context, String chatId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(tagFor(chatId), MESSAGE_NOTIFICATION_ID);
  }

  private static String tagFor(String chatId) {
    return chatId == null || chatId.isEmpty() ? "nexa" : chatId;
  }

  static void showCall(Context context, String title, String body, String from, String callId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Any failure while building the call notification falls back to a plain message notification
    // with the same title and body. Its empty chat id maps to the "nexa" tag.
    try {
      createCallChannel(context);

      String displayTitle = title == null || title.isEmpty() ? "Nexa" : title;
      int icon = R.drawable.ic_stat_nexa;

      // Full-screen intent opens MainActivity with the incoming call extras.
      PendingIntent fullScreen = callOpenPending(context, from, callId);

      // Accept and decline open the app with an action hint.
      PendingIntent accept = callActionPending(context, "accept", from, callId, 101);
      // Request codes 100, 101 and 102, plus distinct actions, keep the full-screen, accept and
      // decline intents separate; updates use 200.
      PendingIntent decline = callActionPending(context, "decline", from, callId, 102);

      Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(context, CALL_CHANNEL_ID)
          : new Notification.Builder(context);

      // Ongoing and not auto-cancelled, so the call stays until cancelCall runs or, on Android 8.0
      // and later, the timeout fires. One pending intent serves both the tap and the full-screen
      // launch.
      builder
          .setContentTitle(displayTitle)
          .setContentText(body == null || body.isEmpty() ? "Входящий звонок" : body)
          .setSmallIcon(icon)
          .setContentIntent(fullScreen)
          .setAutoCancel(false)
          .setOngoing(true)
          .setOnlyAlertOnce(false)
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setFullScreenIntent(fullScreen, true);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setTimeoutAfter(45_000); // auto-dismiss after 45s
      }

      // Before 8.0 there are no channels, so priority and vibration must be set on the
      // notification itself.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVibrate(CALL_VIBRATION);
      }

      // CallStyle exists from Android 12 and takes the decline intent before the answer intent. If
      // building it throws, plain accept and decline buttons are added instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
          android.app.Person person = new android.app.Person.Builder().setName(displayTitle).build();
          builder.setStyle(Notification.CallStyle.forIncomingCall(person, decline, accept));
        } catch (Throwable ignored) {
          builder.addAction(new Notification.Action.Builder(icon, "Принять", accept).build());
          builder.addAction(new Notification.Action.Builder(icon, "Отклонить", decline).build());
        }
      } else {
        builder.addAction(new Notification.Action.Builder(icon, "Принять", accept).build());
        builder.addAction(new Notification.Action.Builder(icon, "Отклонить", decline).build());
      }

      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // The fixed tag and id make a new call replace any call already showing, and cancelCall
        // removes it with the same pair.
        manager.notify("nexa-call", CALL_NOTIFICATION_ID, builder.build());
      }
    } catch (Throwable ignored) {
      show(context, title, body, "");
    }
  }

  private static PendingIntent callOpenPending(Context context, String from, String callId) {
    Intent intent = new Intent(context, MainActivity.class);
    // The action plus the callIncoming, callFrom and callId extras tell MainActivity what to open.
    // Null values become empty strings, so the extras are always present.
    intent.setAction("CALL_INCOMING");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("callIncoming", true);
    intent.putExtra("callFrom", from == null ? "" : from);
    intent.putExtra("callId", callId == null ? "" : callId);
    return PendingIntent.getActivity(
        context,
        100,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static PendingIntent callActionPending(Context context, String action, String from, String callId, int reqCode) {
    Intent intent = new Intent(context, MainActivity.class);
    // The action becomes "CALL_accept" or "CALL_decline", and callAction repeats the bare word for
    // MainActivity to read.
    intent.setAction("CALL_" + action);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("callAction", action);
    intent.putExtra("callFrom", from == null ? "" : from);
    intent.putExtra("callId", callId == null ? "" : callId);
    return PendingIntent.getActivity(
        context,
        reqCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  static void cancelCall(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel("nexa-call", CALL_NOTIFICATION_ID);
  }

  /**
   * Uses the messages channel but its own tag, id and request code 200, so an update prompt never
   * replaces a chat notification.
   */
  static void showUpdate(Context context, String title, String body) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      return;
    }
    createChannel(context);
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction("OPEN_UPDATE");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("startUpdate", true);
    PendingIntent pending = PendingIntent.getActivity(
        context,
        200,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
    builder
        .setContentTitle(title == null || title.isEmpty() ? "Обновление Nexa" : title)
        .setContentText(body == null || body.isEmpty() ? "Доступна новая версия" : body)
        .setSmallIcon(R.drawable.ic_stat_nexa)
        .setContentIntent(pending)
        .setAutoCancel(true);

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.notify("nexa-update", UPDATE_NOTIFICATION_ID, builder.build());
  }
}
