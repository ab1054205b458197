/*
 * Channel service stand-in: a small local server standing in for the channel service behind
 * com.valdator.banglatelevision.network.ApiClient, which cannot be reached here.
 *
 * POST /banglatelevision with a non-empty form field SECRET answers the channel list read from
 * channels.json beside this file, encrypted the way utils/ChannelListDecryptor decrypts it
 * (AES/CBC/PKCS5Padding, key = MD5 of its pass, zero IV, Base64 in 76-character lines); without
 * the field it answers 400. Every other path is a file under www/: the channels' home pages,
 * logos and small stream files that the channel records point at, and the art host's background
 * image (images/background.png).
 *
 * Run (from the project root): java stubs/channel-service/ChannelServer.java [port]   (default 18080)
 * In-process: HttpServer s = channelservice.ChannelServer.start(port); ... ChannelServer.stop(s);
 * The app reaches it with -Dchannel.service.url=http://127.0.0.1:18080
 */
package channelservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ChannelServer {
  /** The pass in ChannelListDecryptor; the AES key is its MD5. */
  static final String PASS = "YOUR_CHANNEL_LIST_DECRYPT_PASS";
  /** This folder, as seen from the project root. */
  public static final Path DEFAULT_DIR = Path.of("stubs", "channel-service");
  static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "png", "image/png",
      "mp4", "video/mp4", "json", "application/json; charset=utf-8");

  private ChannelServer() {
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
    start(port);
    System.out.println("Channel service stand-in on http://127.0.0.1:" + port + "/");
  }

  /** Starts the server on 127.0.0.1:port, serving from DEFAULT_DIR. */
  public static HttpServer start(int port) throws IOException {
    return start(port, DEFAULT_DIR);
  }

  /** Starts the server on 127.0.0.1:port, serving from dir (channels.json and www/). */
  public static HttpServer start(int port, Path dir) throws IOException {
    Path folder = dir.toAbsolutePath().normalize();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", exchange -> {
      try {
        if (exchange.getRequestURI().getPath().equals("/banglatelevision")) {
          channels(exchange, folder);
        } else {
          file(exchange, folder.resolve("www"));
        }
      } catch (Exception e) {
        send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
      }
    });
    server.start();
    return server;
  }

  public static void stop(HttpServer server) {
    server.stop(0);
  }

  static void channels(HttpExchange exchange, Path folder) throws IOException, GeneralSecurityException {
    if (!exchange.getRequestMethod().equals("POST")) {
      send(exchange, 405, "text/plain; charset=utf-8", "POST only\n".getBytes(UTF_8));
      return;
    }
    String secret = "";
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
      String[] field = pair.split("=", 2);
      if (field.length == 2 && URLDecoder.decode(field[0], UTF_8).equals("SECRET")) {
        secret = URLDecoder.decode(field[1], UTF_8);
      }
    }
    if (secret.isEmpty()) {
      send(exchange, 400, "text/plain; charset=utf-8", "form field SECRET missing\n".getBytes(UTF_8));
      return;
    }
    send(exchange, 200, "text/plain; charset=utf-8", encrypt(Files.readAllBytes(folder.resolve("channels.json"))));
  }

  /** The inverse of ChannelListDecryptor (PKCS5 padding is PKCS7 padding for AES's 16-byte blocks). */
  public static byte[] encrypt(byte[] plain) throws GeneralSecurityException {
    byte[] key = MessageDigest.getInstance("MD5").digest(PASS.getBytes(UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
    return Base64.getMimeEncoder(76, new byte[] {'\n'}).encode(cipher.doFinal(plain));
  }

  static void file(HttpExchange exchange, Path root) throws IOException {
    Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(UTF_8));
      return;
    }
    String name = file.getFileName().toString();
    String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
    send(exchange, 200, type, Files.readAllBytes(file));
  }

  static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
    exchange.getResponseHeaders().set("Content-Type", type);
    boolean noBody = exchange.getRequestMethod().equals("HEAD") || body.length == 0;
    exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
    if (!noBody) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
