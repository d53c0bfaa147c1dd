package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixtetia.legee7.publicfile.SharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The Java app's start: the first-run setup until a language and the agreement are saved. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

  @Before
  public void freshPreferences() throws Exception {
    new FirstRunTest().freshPreferences();
  }

  private String nextAfterStart() {
    Application app = RuntimeEnvironment.getApplication();
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(true, start.isFinishing());
    return next.getComponent().getClassName();
  }

  @Test
  public void aFirstStartGoesToTheLanguageChoiceALaterOneToTheRobotList() {
    assertEquals(LanguageSelectActivity.class.getName(), nextAfterStart());

    SharePreference sh = SharePreference.getInstance(RuntimeEnvironment.getApplication());
    sh.setSystemLanguage("en_us");
    sh.setAgree("Y");
    assertEquals(MainActivity.class.getName(), nextAfterStart());
  }

  @Test
  public void backDuringTheSplashOpensNothingLater() {
    ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
    start.get().onBackPressed();
    start.pause().stop().destroy();
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
