/*
 * Turns an end-to-end encrypted push into preview text. The recipient's stored RSA private key,
 * kept as JWK JSON, unwraps an AES key with OAEP SHA-256. That key then opens an AES-GCM envelope
 * holding a JSON message with a type and a text. Media types become fixed labels, and any failure
 * returns an empty string.
 */
package com.velrino.app;

import android.content.Context;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class NexaCrypto {
  private NexaCrypto() {
  }

  static String decryptPushText(Context context, String recipientId, String cipherJson, String encryptedKeyB64) {
    try {
      String jwk = NexaKeyStore.get(context, recipientId);
      if (jwk.isEmpty()) return "";
      PrivateKey privateKey = privateKeyFromJwk(jwk);
      Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
      // The explicit spec also sets MGF1 to SHA-256, rather than leaving the mask digest to the
      // provider's default.
      OAEPParameterSpec spec = new OAEPParameterSpec(
          "SHA-256",
          "MGF1",
          MGF1ParameterSpec.SHA256,
          PSource.PSpecified.DEFAULT
      );
      rsa.init(Cipher.DECRYPT_MODE, privateKey, spec);
      byte[] aesKey = rsa.doFinal(Base64.decode(encryptedKeyB64, Base64.DEFAULT));

      JSONObject envelope = new JSONObject(cipherJson);
      byte[] iv = Base64.decode(envelope.getString("iv"), Base64.DEFAULT);
      byte[] data = Base64.decode(envelope.getString("data"), Base64.DEFAULT);
      Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
      // GCM with a 128-bit tag also authenticates, so a tampered envelope or a wrong key throws
      // and ends in the catch.
      aes.init(
          Cipher.DECRYPT_MODE,
          new SecretKeySpec(aesKey, "AES"),
          new GCMParameterSpec(128, iv)
      );
      JSONObject payload = new JSONObject(new String(aes.doFinal(data), StandardCharsets.UTF_8));
      String type = payload.optString("type", "text");
      String text = payload.optString("text", "");
      // Example: type "text" with text "hi" returns "hi"; a text message with empty text reaches
      // labelFor, whose default case returns that empty string.
      if ("text".equals(type) && !text.isEmpty()) return text;
      return labelFor(type, text);
    } catch (Throwable ignored) {
      return "";
    }
  }

  private static String labelFor(String type, String text) {
    switch (type) {
      case "image":
        return "Фото";
      case "video":
        return "Видео";
      case "audio":
        return "Аудиофайл";
      case "voice":
        return "Голосовое сообщение";
      case "circle":
        return "Видеосообщение";
      case "file":
        return "Файл";
      case "location":
        return "Геолокация";
      default:
        return text;
    }
  }

  private static PrivateKey privateKeyFromJwk(String jwkText) throws Exception {
    JSONObject jwk = new JSONObject(jwkText);
    // The JWK fields n, e, d, p, q, dp, dq and qi follow the CRT spec constructor's order; any
    // missing field throws.
    RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(
        b64ToBig(jwk.getString("n")),
        b64ToBig(jwk.getString("e")),
        b64ToBig(jwk.getString("d")),
        b64ToBig(jwk.getString("p")),
        b64ToBig(jwk.getString("q")),
        b64ToBig(jwk.getString("dp")),
        b64ToBig(jwk.getString("dq")),
        b64ToBig(jwk.getString("qi"))
    );
    return KeyFactory.getInstance("RSA").generatePrivate(spec);
  }

  private static BigInteger b64ToBig(String value) {
    // JWK numbers are unpadded base64url; signum 1 keeps a set top bit from making the value
    // negative.
    byte[] raw = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    return new BigInteger(1, raw);
  }
}
