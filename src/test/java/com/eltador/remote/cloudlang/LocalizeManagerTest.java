package com.eltador.remote.cloudlang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
}
