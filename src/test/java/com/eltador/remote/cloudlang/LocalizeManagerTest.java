package com.eltador.remote.cloudlang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.liulishuo.okdownload.OkDownloadProvider;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import tw.com.eltador.remote.LanguageChooseActivity;
import tw.com.eltador.remote.R;
import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity;
import tw.com.eltador.remote.views.adddevice.PairingTest;

/** LocalizeManager as the application sets it up at start (init in onCreate). */
@RunWith(RobolectricTestRunner.class)
public class LocalizeManagerTest {

  private static final LocalizeManager L = LocalizeManager.INSTANCE;

  @Test
  @Config(qualifiers = "zh-rTW")
  public void followsTheSystemLocaleWithoutSavingIt() {
    assertEquals("zh_tw", L.getCurrentLangKey());
    assertEquals("確認", L.getString("A0-100T02", ""));
    assertFalse(L.hasSavedLanguage());
  }

  @Test
  @Config(qualifiers = "fr-rFR")
  public void aSystemLocaleWithoutWordsFallsBackToEnglish() {
    assertEquals("en_us", L.getCurrentLangKey());
    assertEquals("Confirm", L.getString("A0-100T02", ""));
  }

  @Test
  public void anUnknownKeyGivesTheDefault() {
    assertEquals("fallback", L.getString("NO-SUCH-KEY", "fallback"));
    assertEquals("", L.getWord("NO-SUCH-KEY", ""));
  }

  @Test
  public void theSavedChoiceWinsOverTheSystemLocale() {
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("CurrentLanguage", "zh_tw").commit();
    L.init(app);
    assertTrue(L.hasSavedLanguage());
    assertEquals("zh_tw", L.getCurrentLangKey());
    assertEquals("確認", L.getString("A0-100T02", ""));
  }

  /** The server's words at [version], with A0-100T02 as [word]; whether the check took them. */
  private static boolean check(String version, String word) throws Exception {
    FileServer.put("https://content.example/app_document/window_content.txt",
        "{\"Version\": \"" + version + "\", \"LanguageCount\": \"1\", \"LanguageName_0\": \"English\","
            + " \"LanguageExt_0\": \"en_us\", \"en_us\": {\"A0-100T02\": \"" + word + "\"}}");
    CompletableFuture<Boolean> checked = new CompletableFuture<>();
    L.checkForUpdate(updated -> { checked.complete(updated); return Unit.INSTANCE; });
    PairingTest.runUntil(checked::isDone); // okdownload reports on the main looper
    assertTrue(checked.getNow(false));
    return word.equals(L.getString("A0-100T02", ""));
  }

  @Test
  public void theServersWordsReplaceTheLocalOnesOnlyWhenTheirMajorOrMinorVersionIsNewer() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("CurrentLanguage", "en_us").commit();
    L.init(app);
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
    FileServer.start();
    // the asset is 1.0
    assertFalse(check("1.0", "Same"));
    assertFalse(check("0.9", "Older"));
    assertTrue(check("1.1", "Minor"));
    assertFalse(check("1.0", "Older"));
    assertTrue(check("2.9", "Major"));
    assertTrue(check("2.10", "Minor by number"));
    L.init(app); // the next start keeps them
    assertEquals("Minor by number", L.getString("A0-100T02", ""));
  }

  @Test
  public void aLanguageSwitchShowsTheScreensWordsInTheNewLanguage() throws Exception {
    // LiveData waits for a post that an earlier test queued on its own main looper, gone with it
    Field pending = LiveData.class.getDeclaredField("mPendingData");
    Field notSet = LiveData.class.getDeclaredField("NOT_SET");
    pending.setAccessible(true);
    notSet.setAccessible(true);
    pending.set(L.getCurrentLangLiveData(), notSet.get(null));
    LanguageChooseActivity screen = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
    AddDeviceActivity home = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    L.switchLanguage("zh_tw", false);
    ShadowLooper.idleMainLooper();
    assertEquals("新增機器人", ((TextView) home.findViewById(R.id.tvName)).getText().toString());
  }
}
