package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;

import com.ixtetia.legee7.publicfile.SharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The Java app's string table, its languages and regions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class EltadorApplicationTest {

  @Before
  public void freshPreferences() throws Exception {
    new FirstRunTest().freshPreferences();
  }

  @Test
  public void theChosenLanguageIsSavedAndItsWordsShownWithEnglishForTheMissing() {
    EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
    app.readLanguageData(app);
    assertEquals("en_us", app.getCurrentLanguageExt()); // the phone's language on a first start
    assertEquals(Arrays.asList("English", "繁體中文"), app.getCurrentLanguageSelfNameList());
    assertEquals("Service Agreement", app.getString("A100C01"));

    app.nCurrentLanguageIndex = 1;
    app.saveLanguageSelect(app.getLanguageNameByExt("zh_tw").get(1));
    assertEquals("zh_tw", SharePreference.getInstance(app).getSystemLanguage());
    app.readRegionData(app);
    assertEquals(Arrays.asList("歐洲", "亞洲", "美洲"), app.getRegionNameByExt(""));

    // a newer content file downloaded: its words replace the shipped ones, English fills a gap
    app.parserDownloadContentToDoc("{\"Version\":\"1.1\",\"LanguageCount\":\"2\","
        + "\"LanguageName_0\":\"English\",\"LanguageExt_0\":\"en_us\",\"LanguageName_1\":\"繁體中文\",\"LanguageExt_1\":\"zh_tw\","
        + "\"en_us\":{\"A100C01\":\"Terms of Use\",\"A100C02\":\"Privacy\"},\"zh_tw\":{\"A100C01\":\"使用條款\"}}");
    assertEquals("使用條款", app.getString("A100C01")); // at once, in the running app
    app.readLanguageSelect(app);
    assertEquals("1.1", app.sContentVersion);
    assertEquals("使用條款", app.getString("A100C01"));
    assertEquals("Privacy", app.getString("A100C02"));
    assertEquals("NO_SUCH_KEY", app.getString("NO_SUCH_KEY"));
  }
}
