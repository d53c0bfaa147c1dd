/*
 * Drives the app's start-up screens and checks which activity each one opens. Each test builds
 * SplashActivity, lets the main looper run past its delay and follows the intent it started. With
 * no CurrentLanguage saved in the "default" preferences the language chooser comes next, and with
 * one saved the device list comes next. The chooser stores a language only on confirm. One test
 * also starts the stub file server, so the splash's download replaces a word that the device list
 * then shows.
 */
package tw.com.eltador.remote;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltador.remote.cloudlang.LocalizeManager;
import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity;
import tw.com.eltador.remote.views.adddevice.PairingTest;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /**
   * The tests seed and read the saved language here, under the CurrentLanguage key.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE);
  }

  /** The splash's delay passes, and the activity it opens; the finished splash is destroyed, as Android does. */
  private static Intent afterSplash() {
    // The download library's content provider is registered under the app's authority before the
    // splash is built.
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
    // Advancing the main looper by exactly the splash delay runs the splash's delayed step, which
    // finishes it and starts the next activity.
    ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY, MILLISECONDS);
    assertTrue(controller.get().isFinishing());
    // The finished splash is destroyed as Android would; its started intent can still be read from
    // its shadow afterwards.
    controller.pause().stop().destroy();
    return shadowOf(controller.get()).getNextStartedActivity();
  }

  private static void assertOpens(Class<? extends Activity> expected, Intent intent) {
    assertEquals(expected.getName(), intent.getComponent().getClassName());
  }

  @Test
  public void firstStartChoosesTheLanguageThenOpensTheDeviceList() {
    Intent choice = afterSplash();
    assertOpens(LanguageChooseActivity.class, choice);

    LanguageChooseActivity activity = Robolectric.buildActivity(LanguageChooseActivity.class, choice).setup().get();
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    ShadowLooper.idleMainLooper();
    // Exactly two languages are listed; clicking the second and then reading an empty value shows
    // that a click alone saves nothing.
    assertEquals(2, list.getChildCount());
    list.getChildAt(1).performClick();
    assertEquals("", prefs().getString("CurrentLanguage", ""));

    activity.findViewById(R.id.btnConfirm).performClick();
    // Confirm stores the chosen row's code and, with it saved, opens the device list.
    assertEquals("zh_tw", prefs().getString("CurrentLanguage", ""));
    assertOpens(AddDeviceActivity.class, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void aStartWithTheServersNewerWordsShowsItsChangedWord() throws Exception {
    prefs().edit().putString("CurrentLanguage", "en_us").commit();
    // Registers free space for the files directory, so a free-space query there reports room for
    // the download.
    ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
    FileServer.start();
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // the splash's download, while it shows
    PairingTest.runUntil(() -> FileServer.CHANGED_WORD.equals(LocalizeManager.INSTANCE.getString("A000T01", "")));
    // The delay runs out only after the new word is loaded, so the device list is built with the
    // changed word.
    ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY, MILLISECONDS);

    Intent next = shadowOf(splash).getNextStartedActivity();
    AddDeviceActivity home = Robolectric.buildActivity(AddDeviceActivity.class, next).setup().get();
    ShadowLooper.idleMainLooper();
    assertEquals(FileServer.CHANGED_WORD, ((TextView) home.findViewById(R.id.tvName)).getText().toString());
  }

  @Test
  public void startWithASavedLanguageGoesStraightToTheDeviceList() {
    prefs().edit().putString("CurrentLanguage", "en_us").commit();
    assertOpens(AddDeviceActivity.class, afterSplash());
  }
}
