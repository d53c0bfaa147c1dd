/*
 * Stand-in for the servers the app fetches from: the vendor's document server
 * (https://www.cleaner-vendor.example/, Config.HOST: app info, firmware info, voice-pack list), the
 * banner (https://www.company.example/banner.php) and the cloud text
 * (https://content.example/app_document/window_content.txt). An HttpServer on port 80 and an
 * HttpsServer on port 443 of that address (stubs/server/hosts) serve, by the request's host and path, the files of
 * stubs/server/files/HOST/PATH (the query is not read). The test JVM resolves those hosts to
 * 127.0.0.1 (stubs/server/hosts) and trusts the https key that tools/prepare.sh makes
 * (target/stubs/server.p12); see pom.xml. -Dapp.version / -Dapp.version.s replace "Android-Version" /
 * "Android-Version-S" in every (eltador_)app_info.txt served; window_content.txt is served one minor
 * version newer than the app's asset, with one word changed (newerWords); put() serves a file of a
 * test's own.
 */
package tw.com.eltador.remote.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileServer {
  public static final Path FILES = Paths.get("stubs/server/files");
  /** Files that put() serves in place of FILES' until reset(). */
  public static final Path PUT = Paths.get("target/stubs/put");
  /** The English word of A000T01 in the served window_content.txt (the asset's: "Add a Robot"). */
  public static final String CHANGED_WORD = "Add a New Robot";
  private static final Path KEY = Paths.get("target/stubs/server.p12");
  private static final char[] PASSWORD = "stand-in".toCharArray();
  /** Set once the servers run: one pair for the JVM, whichever Robolectric sandbox started them. */
  private static final String RUNNING = "stubs.server";

  private FileServer() {}

  /** Starts the servers unless they run already, and drops what put() had served. */
  public static void start() throws Exception {
    reset();
    if (System.getProperty(RUNNING) != null) {
      return;
    }
    // the address that stubs/server/hosts gives the servers' names (127.0.0.1)
    InetAddress loopback = InetAddress.getByName("www.company.example");
    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(KEY)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    // The first provider's TLS: in a Robolectric sandbox Conscrypt, as for the app's clients, since
    // the JDK's own (SunJSSE) fails to start once Conscrypt leads the providers
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    for (HttpServer server : new HttpServer[] {http, https}) {
      server.createContext("/", FileServer::serve);
      server.start();
    }
    System.setProperty(RUNNING, "http://" + loopback.getHostAddress() + ":80");
  }

  /** Serves text at url (e.g. https://www.cleaner-vendor.example/app_document/...) until reset(). */
  public static void put(String url, String text) throws IOException {
    URI uri = URI.create(url);
    Path file = PUT.resolve(uri.getHost() + uri.getPath());
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  public static void reset() throws IOException {
    if (Files.exists(PUT)) {
      try (Stream<Path> files = Files.walk(PUT)) {
        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    }
  }

  private static void serve(HttpExchange exchange) throws IOException {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
    String path = host + exchange.getRequestURI().getPath();
    Path file = find(PUT, path) != null ? find(PUT, path) : find(FILES, path);
    boolean found = file != null;
    String name = found ? file.getFileName().toString() : "";
    byte[] body = found ? Files.readAllBytes(file) : ("no " + path + "\n").getBytes(StandardCharsets.UTF_8);
    if (name.endsWith("app_info.txt")) {
      body = withAppVersions(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }
    if (name.equals("window_content.txt") && file.startsWith(FILES)) {
      body = newerWords(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".php") || name.endsWith(".html")
        ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
    boolean head = exchange.getRequestMethod().equals("HEAD");
    if (head) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    }
    exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (!head) {
        out.write(body);
      }
    }
  }

  private static Path find(Path root, String path) {
    Path file = root.resolve(path).normalize();
    return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
  }

  /**
   * The cloud text that window_content.txt (a link to the app's own asset) makes: one minor version
   * newer, with the English word of A000T01 (the device list's add button) changed.
   */
  private static String newerWords(String json) {
    Matcher version = Pattern.compile("\"Version\"\\s*:\\s*\"(\\d+)\\.(\\d+)\"").matcher(json);
    if (version.find()) {
      String newer = version.group(1) + "." + (Integer.parseInt(version.group(2)) + 1);
      json = json.substring(0, version.start()) + "\"Version\": \"" + newer + "\"" + json.substring(version.end());
    }
    return json.replace("\"A000T01\": \"Add a Robot\"", "\"A000T01\": \"" + CHANGED_WORD + "\"");
  }

  private static String withAppVersions(String json) {
    String[][] settings = {{"app.version", "Android-Version"}, {"app.version.s", "Android-Version-S"}};
    for (String[] setting : settings) {
      String version = System.getProperty(setting[0], "");
      if (!version.isEmpty()) {
        json = json.replaceAll("\"" + setting[1] + "\"\\s*:\\s*\"[^\"]*\"", "\"" + setting[1] + "\": \"" + version + "\"");
      }
    }
    return json;
  }
}
