/*
 * Performs one HTTP(S) GET and always reports the outcome as a JSON string with ok, kind, status,
 * url and body fields, rather than throwing. get opens the connection, readBody collects the
 * response text under a size cap, and failure fills the same JSONObject with an error kind when
 * any step throws. The URL passes through redact before it is stored or logged, so password values
 * appear masked in both.
 */
package com.brivezo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class SparkNativeHttp {
  private static String TAG = "SparkNativeHttp";
  /**
   * Equals 33554432 bytes; a larger body makes readBody throw, which get's generic handler reports
   * as ERRO_REDE.
   */
  private static final int MAX_BODY_BYTES = 32 * 1024 * 1024;

  private SparkNativeHttp() {}

  public static String get(String rawUrl, int requestedTimeoutMs) {
    JSONObject out = new JSONObject();
    String safeUrl = redact(rawUrl);
    HttpURLConnection connection = null;
    // Stays 0 until a response code has been received.
    int status = 0;
    try {
      // A null URL becomes the empty string, so new URL throws and the generic handler reports
      // ERRO_REDE.
      URL url = new URL(rawUrl == null ? "" : rawUrl);
      String protocol = url.getProtocol();
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
        return failure(out, safeUrl, 0, "DNS_INVALIDA", "unsupported_scheme");
      }
      // Clamps the timeout to 1000..30000 ms for both connect and read, for example 500 becomes
      // 1000 and 60000 becomes 30000.
      int timeout = Math.max(1000, Math.min(requestedTimeoutMs, 30000));
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json,*/*");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("User-Agent", "SparkTVAndroid/native");
      connection.connect();
      status = connection.getResponseCode();
      // 2xx and 3xx responses are read from the input stream and 4xx/5xx from the error stream,
      // which may be null and then yields an empty body; 3xx still counts as not ok below.
      String body = readBody(status >= 200 && status < 400
          ? connection.getInputStream()
          : connection.getErrorStream());
      boolean ok = status >= 200 && status < 300;
      out.put("ok", ok);
      out.put("kind", ok ? "HTTP_OK" : "SERVIDOR_INDISPONIVEL");
      out.put("status", status);
      out.put("url", safeUrl);
      out.put("body", body);
      Log.i(TAG, "DNS_TEST url=" + safeUrl + " status=" + status + " body=" + (body.length() > 0 ? "received" : "empty"));
      return out.toString();
    } catch (SocketTimeoutException error) {
      return failure(out, safeUrl, status, "TIMEOUT", error.getClass().getSimpleName());
    } catch (SSLException error) {
      return failure(out, safeUrl, status, "ERRO_SSL", error.getClass().getSimpleName());
    } catch (UnknownHostException error) {
      return failure(out, safeUrl, status, "DNS_INVALIDA", error.getClass().getSimpleName());
    } catch (ConnectException error) {
      // String.valueOf turns a null message into "null", so toLowerCase cannot throw here.
      String message = String.valueOf(error.getMessage()).toLowerCase();
      String kind = message.contains("network is unreachable") ? "SEM_INTERNET" : "SERVIDOR_INDISPONIVEL";
      return failure(out, safeUrl, status, kind, error.getClass().getSimpleName());
    } catch (Exception error) {
      return failure(out, safeUrl, status, "ERRO_REDE", error.getClass().getSimpleName());
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static String readBody(InputStream stream) throws Exception {
    if (stream == null) return "";
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      int total = 0;
      while ((read = stream.read(buffer)) != -1) {
        total += read;
        // The total is checked before writing, so output never holds more than MAX_BODY_BYTES.
        if (total > MAX_BODY_BYTES) throw new IllegalStateException("response_too_large");
        output.write(buffer, 0, read);
      }
      return output.toString("UTF-8");
    } finally {
      stream.close();
    }
  }

  /**
   * status is 0 when the failure happened before a response code arrived; otherwise it keeps the
   * received code.
   */
  private static String failure(JSONObject out, String safeUrl, int status, String kind, String error) {
    try {
      out.put("ok", false);
      out.put("kind", kind);
      out.put("status", status);
      out.put("url", safeUrl);
      out.put("body", "");
      out.put("error", error == null ? "" : error);
    } catch (Exception ignored) {
    }
    Log.w(TAG, "DNS_TEST url=" + safeUrl + " status=" + status + " result=" + kind + " error=" + error);
    return out.toString();
  }

  // Masks password parameter values so they never reach the logs or the result.
  private static String redact(String value) {
    if (value == null) return "";
    return value.replaceAll("(?i)(password=)[^&]*", "$1***");
  }
}
