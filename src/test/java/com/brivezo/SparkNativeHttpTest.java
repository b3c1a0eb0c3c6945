/*
 * Runs SparkNativeHttp.get against a local HttpServer on an ephemeral loopback port and checks the
 * JSON it returns: the ok flag, kind, status, body, error and reported url. Each test sets the
 * root handler's status, body and delay before calling, and JUnit builds a fresh instance per
 * test, so these fields start at 200, empty and zero every time. The /large context and hand-made
 * sockets cover the body cap, refused connections and a TLS handshake that gets plain HTTP back.
 */
package com.brivezo;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparkNativeHttpTest {
  private HttpServer server;
  private String base;
  // What the handler at / answers, and the query it last received.
  private int status = 200;
  private String body = "";
  private long delayMs;
  /**
   * Written on the server's handler thread and read by the test thread after get returns, hence
   * volatile.
   */
  private volatile String query;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port, and base is built from the bound port once the
    // server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Keeping the raw query lets a test confirm that the password reaches the server unmasked,
      // even though the reported url masks it.
      query = exchange.getRequestURI().getRawQuery();
      try {
        Thread.sleep(delayMs);
      } catch (InterruptedException ignored) {
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.createContext("/large", exchange -> {
      // A length of 0 makes HttpServer send a chunked body, so the client cannot learn the size up
      // front and must count bytes as they arrive.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream output = exchange.getResponseBody()) {
        byte[] chunk = new byte[1024 * 1024];
        // Thirty-two chunks of 1 MiB plus one byte give 33,554,433 bytes, one byte past 32 MiB.
        for (int i = 0; i < 32; i++) output.write(chunk);
        output.write(1);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static JSONObject get(String url, int timeoutMs) throws Exception {
    return new JSONObject(SparkNativeHttp.get(url, timeoutMs));
  }

  private static void assertOutcome(JSONObject out, boolean ok, String kind, int status) throws Exception {
    assertEquals(ok, out.getBoolean("ok"));
    assertEquals(kind, out.getString("kind"));
    assertEquals(status, out.getInt("status"));
  }

  @Test
  public void returnsBodyAndMasksPassword() throws Exception {
    body = "{\"items\":[1,2]}";
    JSONObject out = get(base + "/data?user=ana&password=s3cret", 5000);
    assertOutcome(out, true, "HTTP_OK", 200);
    assertEquals(body, out.getString("body"));
    assertEquals("user=ana&password=s3cret", query);
    assertEquals(base + "/data?user=ana&password=***", out.getString("url"));
  }

  @Test
  public void errorStatusKeepsStatusAndBody() throws Exception {
    status = 503;
    body = "down";
    JSONObject out = get(base + "/", 5000);
    assertOutcome(out, false, "SERVIDOR_INDISPONIVEL", 503);
    assertEquals("down", out.getString("body"));
  }

  @Test
  public void rejectsUnsupportedSchemeAndNullUrl() throws Exception {
    JSONObject out = get("ftp://127.0.0.1/file", 5000);
    assertOutcome(out, false, "DNS_INVALIDA", 0);
    assertEquals("unsupported_scheme", out.getString("error"));
    out = get(null, 5000);
    assertOutcome(out, false, "ERRO_REDE", 0);
    assertEquals("", out.getString("url"));
  }

  @Test
  public void closedPortIsUnavailable() throws Exception {
    int port;
    // Binding and then closing leaves a port with nothing listening, so the connection is refused
    // and no status is ever received.
    try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
      port = socket.getLocalPort();
    }
    assertOutcome(get("http://127.0.0.1:" + port + "/", 5000), false, "SERVIDOR_INDISPONIVEL", 0);
  }

  @Test
  public void timeoutIsClampedToOneSecond() throws Exception {
    delayMs = 500;
    // A 100 ms timeout is raised to about a second, so a 500 ms delay still succeeds while a 1600
    // ms delay exceeds it.
    assertOutcome(get(base + "/", 100), true, "HTTP_OK", 200);
    delayMs = 1600;
    assertOutcome(get(base + "/", 100), false, "TIMEOUT", 0);
  }

  @Test
  public void httpsToPlainServerIsSslError() throws Exception {
    // HttpServer waits for a request line that a TLS hello never ends, so a socket answers in plain
    // HTTP instead, and reads on until the client gives up.
    try (ServerSocket plain = new ServerSocket(0, 1, server.getAddress().getAddress())) {
      new Thread(() -> {
        try (Socket socket = plain.accept()) {
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
          while (socket.getInputStream().read() != -1) {}
        } catch (IOException ignored) {
        }
      }).start();
      assertOutcome(get("https://127.0.0.1:" + plain.getLocalPort() + "/", 5000), false, "ERRO_SSL", 0);
    }
  }

  @Test
  public void bodyOverCapIsNetworkError() throws Exception {
    // Status 200 is still reported because the headers arrived before the body ran over the cap.
    assertOutcome(get(base + "/large", 5000), false, "ERRO_REDE", 200);
  }
}
