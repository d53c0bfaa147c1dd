package com.eltador.remote.cloudlang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import tw.com.eltador.remote.LanguageChooseActivity;
import tw.com.eltador.remote.R;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity;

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
