package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.ixtetia.legee7.publicfile.SharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The first-run setup: language, region, agreement and privacy, each saved, then the robot list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FirstRunTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** SharePreference keeps the preferences of the first application in this JVM: a fresh one per test. */
  @Before
  public void freshPreferences() throws Exception {
    java.lang.reflect.Field instance = SharePreference.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private Intent next() throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    return intent;
  }

  private <T extends Activity> T accept(Class<T> type, Intent intent) {
    assertEquals(type.getName(), intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    activity.findViewById(R.id.llSure).performClick();
    return activity;
  }

  @Test
  public void languageRegionAgreementAndPrivacyAreSavedThenTheListOpens() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ActivityController<LanguageSelectActivity> language = Robolectric.buildActivity(LanguageSelectActivity.class).setup();
    ListView list = language.get().findViewById(R.id.list_view_language);
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // 繁體中文
    language.get().findViewById(R.id.llSure).performClick();

    accept(RegionSelectActivity.class, next());
    accept(ServiceAgreementActivity.class, next());
    PrivcyActivity privacy = accept(PrivcyActivity.class, next());
    ShadowLooper.idleMainLooper();
    assertEquals(true, privacy.isFinishing());

    language.pause().resume(); // back on the first setup screen, which hands over to the list
    assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    SharePreference sh = SharePreference.getInstance(app);
    assertEquals("zh_tw", sh.getSystemLanguage());
    assertEquals("Y", sh.getAgree());
    assertEquals("1", sh.getRegion());
  }
}
