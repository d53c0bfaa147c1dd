package tw.com.eltador.remote.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.eltador.remote.Config;

/** The app's requests reach the stand-in servers: http by OkHttp, https by OkHttp and HttpsURLConnection. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
  private final OkHttpClient client = new OkHttpClient();

  @Before
  public void start() throws Exception {
    FileServer.start();
  }

  private String get(String url) throws Exception {
    try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
      assertEquals(url, 200, response.code());
      return response.body().string();
    }
  }

  @Test
  public void servesTheAppInfoOverHttpAndTheBannerAndCloudTextOverHttps() throws Exception {
    String appInfo = Config.HOST + "app_document/ELTADOR2S/eltador_app_info.txt";
    assertEquals("2.8", new JSONObject(get(appInfo)).getString("Android-Version"));
    System.setProperty("app.version", "2.9");
    try {
      assertEquals("2.9", new JSONObject(get(appInfo)).getString("Android-Version"));
    } finally {
      System.clearProperty("app.version");
    }
    assertTrue(get("https://www.company.example/banner.php?language=en_us").contains("<html>"));

    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://content.example/app_document/window_content.txt").openConnection();
    try (InputStream in = connection.getInputStream()) {
      assertEquals("1.0", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("Version"));
    }
  }
}
