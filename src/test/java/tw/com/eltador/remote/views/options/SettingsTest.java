/*
 * Reaches SettingsActivity as a user does. RemoteActivity is built with a LocalDevice extra, the
 * test waits until its view model reports a device name, taps setup, and builds the settings
 * activity from the intent the remote started. setUp grants permissions including audio recording,
 * stores English, registers okdownload's provider, gives the files directory free space, and
 * starts the Robot in update mode with the file server. Unlike the other classes it does not call
 * startHost, so the test that saves a row clears the tables itself. Tests set Robot fields before
 * opening, tap numbered rows, and compare values, dialog texts, Robot fields, and the bytes the
 * robot collected under a transfer tag with files on disk.
 */
package tw.com.eltador.remote.views.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.remote.views.adddevice.PairingTest.clickPositive;
import static tw.com.eltador.remote.views.adddevice.PairingTest.run;
import static tw.com.eltador.remote.views.adddevice.PairingTest.runUntil;
import static tw.com.eltador.remote.views.adddevice.PairingTest.shows;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import tw.com.eltador.remote.R;
import tw.com.eltador.remote.SettingsActivity;
import tw.com.eltador.remote.data.DataModule;
import tw.com.eltador.remote.data.dto.LocalDevice;
import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.remote.stubs.Robot;
import tw.com.eltador.remote.views.langpack.LanguagePackListFragment;
import tw.com.eltador.remote.views.remote.RemoteActivity;

/** The settings of a saved ELTADOR-2S in its update mode, opened from the remote control's setup button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private Robot robot;
  private RemoteActivity remote;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
    app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("CurrentLanguage", "en_us").commit();
    // as Android does at the app's start, which Robolectric leaves to the first query: the manifest's providers
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    // and a phone with room on its storage (okdownload checks before it writes)
    ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
    robot = Robot.install();
    // Set on the installed robot before any activity connects to it.
    robot.updateMode = true;
    FileServer.start();
  }

  /** The remote control connected to the robot, then its setup button: the settings screen. */
  private SettingsActivity openSettings() throws Exception {
    // The default model string; the overload lets a test pass another model that matches the
    // installed robot.
    return openSettings("ELTADOR2S");
  }

  private SettingsActivity openSettings(String model) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, RemoteActivity.class)
        .putExtra("device", new LocalDevice(1, Robot.ADDRESS, "Kitchen", model, 1L));
    remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    // The current device name is empty until the robot has answered, so a non-empty name marks the
    // connection as ready.
    runUntil(() -> !RemoteActivity.Companion.getViewModelOf(remote).getCurrentDeviceName().getValue().isEmpty());
    run(1500);
    remote.findViewById(R.id.btnSetup).performClick();
    // The setup tap must start SettingsActivity, and the settings activity is then built from that
    // same intent, so its extras carry over.
    Intent settings = shadowOf(remote).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    run(500);
    return activity;
  }

  /** The view under the root that shows the text, or null. */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Lays the list out again, then taps the row that shows the text. */
  private static void tapRow(SettingsActivity activity, String text) {
    // Measures the list exactly at 1080 by 1920 and lays it out, so that rows exist. The tap then
    // goes to the text view's parent as the row; a missing text gives null and the getParent call
    // throws.
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    ((View) find(list, text).getParent()).performClick();
  }

  /**
   * False when no dialog exists, when it is hidden, or when it lacks the text.
   */
  private static boolean dialogShows(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
  }

  /**
   * Each numbered row holds its own tvValue, so the lookup goes through the row first.
   */
  private static String value(SettingsActivity activity, int row) {
    return ((TextView) activity.findViewById(row).findViewById(R.id.tvValue)).getText().toString();
  }

  @Test
  public void showsTheModelAndFirmwareVersion() throws Exception {
    SettingsActivity activity = openSettings();
    // The shown model differs in form from the model string passed in the intent, so this checks
    // the display mapping.
    assertEquals("ELTADOR-2S", value(activity, R.id.row1));
    assertEquals("A1.0.3", value(activity, R.id.row2));
  }

  @Test
  public void anOlderModelThatToldNoLanguageShowsItsModelAndFirmware() throws Exception {
    // Replaces the field before opening, so the assertions and the connection both use the new
    // robot.
    robot = Robot.install("ELTADOR388");
    SettingsActivity activity = openSettings("ELTADOR388");
    assertEquals("ELTADOR388", value(activity, R.id.row1));
    assertEquals("A10003", value(activity, R.id.row2));
  }

  @Test
  public void aNewNameIsSavedAndShown() throws Exception {
    // The same id and MAC as the LocalDevice that openSettings passes, so the rename has a stored
    // row to update.
    Thread save = new Thread(() -> DataModule.database(RuntimeEnvironment.getApplication()).getAppInfoDao()
        .insert(new LocalDevice(1, Robot.ADDRESS, "Kitchen", "ELTADOR2S", 1L)));
    save.start();
    save.join();
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row4).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((TextView) dialog.findViewById(R.id.edit)).setText("Window");
    clickPositive();
    // runUntil does not fail on timeout, so the assertion after it is the real check.
    runUntil(() -> "Window".equals(value(activity, R.id.row4)));
    assertEquals("Window", value(activity, R.id.row4));
    // saved: the device list reads it back
    runUntil(() -> "Window".equals(savedName()));
    assertEquals("Window", savedName());
    // the database outlives the test in this JVM: leave it as found
    Thread clear = new Thread(() -> DataModule.database(RuntimeEnvironment.getApplication()).clearAllTables());
    clear.start();
    clear.join();
  }

  @Test
  public void aNameOverSixteenCharactersIsToldItsLimit() throws Exception {
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row4).performClick();
    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("A window robot 17");
    assertEquals("Names can be up to 16 characters.", ShadowToast.getTextOfLatestToast());
  }

  private static String savedName() {
    // A one-element array lets the lambda hand back its result; join makes the write visible to
    // this thread.
    String[] name = new String[1];
    Thread read = new Thread(() -> name[0] = DataModule.database(RuntimeEnvironment.getApplication())
        .getAppInfoDao().findByMac(Robot.ADDRESS).getDisplayName());
    read.start();
    try {
      read.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return name[0];
  }

  @Test
  public void theVolumeReachesTheRobot() throws Exception {
    SettingsActivity activity = openSettings();
    SeekBar seekBar = activity.findViewById(R.id.seekBar);
    // setProgress alone does not call onStopTrackingTouch, so the test calls the registered
    // listener itself.
    seekBar.setProgress(8);
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    runUntil(() -> robot.volume == 8);
    assertEquals(8, robot.volume);
  }

  @Test
  public void aFirmwareUpdateRunsToItsEndAndTheRobotHasTheWholeFile() throws Exception {
    // Lower than the A1.0.3 image the file server offers, so the firmware row offers an update.
    robot.firmware = "A1.0.2";
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row3).performClick();
    runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New firmware is available for the robot. Update now?"));
    clickPositive();
    // The expected bytes come from the server's file, read relative to the working directory.
    byte[] image = Files.readAllBytes(Paths.get(
        "stubs/server/files/www.cleaner-vendor.example/app_document/ELTADOR2S/FW_OTA/ELTADOR2S_A1.0.3.bin"));
    runUntil(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog.isShowing() && shows(dialog.getWindow().getDecorView(), "Firmware update complete.\nPlease restart the robot.");
    });
    // The robot must have collected, under the transfer tag "D0", exactly the bytes of the served
    // image.
    assertArrayEquals(image, robot.transferred("D0"));
    assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Firmware update complete.\nPlease restart the robot."));
  }

  @Test
  public void aLanguagePackIsDownloadedSentAndSelected() throws Exception {
    robot.packs = "01010301"; // two packs, the first in use
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row8).performClick();
    run(500);
    // tapAgain lays the list out and returns false, so the wait continues until the "Chinese" row
    // shows or 30 s pass.
    runUntil(() -> find(activity.findViewById(R.id.recyclerView), "Chinese") != null || tapAgain(activity));
    tapRow(activity, "Chinese");
    runUntil(() -> dialogShows("Download this language pack and install it on the robot?"));
    clickPositive();
    runUntil(() -> dialogShows("Update complete.\nPlease restart the robot."));
    byte[] pack = Files.readAllBytes(Paths.get(
        "stubs/server/files/www.cleaner-vendor.example/app_document/ELTADOR2S/AUDIO_OTA/ZH_TW/ZH_TW_01.bin"));
    assertArrayEquals(pack, robot.transferred("E0"));
    // Closes the completion dialog before the row is tapped again.
    clickPositive();
    run(500);
    // A second tap on the now installed pack selects it on the robot.
    tapRow(activity, "Chinese");
    runUntil(() -> robot.language == 2);
    assertEquals(2, robot.language);
    assertEquals(5, robot.volume);
  }

  @Test
  public void aPacksSampleIsPlayedFromTheServer() throws Exception {
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row8).performClick();
    run(500);
    runUntil(() -> find(activity.findViewById(R.id.recyclerView), "Chinese") != null || tapAgain(activity));
    ((View) find(activity.findViewById(R.id.recyclerView), "Chinese").getParent()).findViewById(R.id.btnPlay).performClick();
    // The primary navigation fragment's own primary child is the screen on show, which holds the
    // private "player" field read by reflection.
    Fragment screen = activity.getSupportFragmentManager().getPrimaryNavigationFragment()
        .getChildFragmentManager().getPrimaryNavigationFragment();
    Field field = LanguagePackListFragment.class.getDeclaredField("player");
    field.setAccessible(true);
    runUntil(() -> playing(screen, field) != null);
    ExoPlayer player = playing(screen, field);
    assertEquals("https://www.cleaner-vendor.example/app_document/ELTADOR2S/AUDIO_OTA/ZH_TW/TEST.mp3",
        player.getCurrentMediaItem().playbackProperties.uri.toString());
    assertTrue(player.getPlayWhenReady());
  }

  /** The screen's player once it has a sample to play. */
  private static ExoPlayer playing(Fragment screen, Field field) {
    try {
      ExoPlayer player = (ExoPlayer) field.get(screen);
      return player != null && player.getCurrentMediaItem() != null ? player : null;
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Lays the list out, so that its rows show; false, to go on waiting. */
  private static boolean tapAgain(SettingsActivity activity) {
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return false;
  }

  @Test
  public void theRobotsVoiceListShows() throws Exception {
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row9).performClick();
    // Waits until the sixth row exists and its switch is disabled, which marks the list as filled
    // from the robot.
    runUntil(() -> activity.findViewById(R.id.row6) != null
        && !activity.findViewById(R.id.row6).findViewById(R.id.switchView).isEnabled());
    View row1 = activity.findViewById(R.id.row1);
    assertEquals("Greeting", ((TextView) row1.findViewById(R.id.tvTitle)).getText().toString());
    // the robot has no recorded voice yet: none can be played or switched on
    assertFalse(row1.findViewById(R.id.btnPlay).isEnabled());
    assertFalse(row1.findViewById(R.id.switchView).isEnabled());
    // The robot must have received a frame with this prefix while the list loaded.
    assertTrue(robot.received().stream().anyMatch(frame -> frame.startsWith("55AA000420010000")));
  }

  @Test
  public void aRecordingIsMadeSentListedSwitchedOffAndPlayed() throws Exception {
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row9).performClick();
    runUntil(() -> activity.findViewById(R.id.row6) != null);
    run(500);
    activity.findViewById(R.id.row1).findViewById(R.id.ivRecord).performClick();
    // Waits for the recording dialog, the one that has its own ivRecord view.
    runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ivRecord) != null);
    Dialog record = ShadowDialog.getLatestDialog();
    record.findViewById(R.id.ivRecord).performClick(); // starts
    // About 1.5 s of real time with the looper running, so the recording gets content.
    long end = System.currentTimeMillis() + 1500;
    while (System.currentTimeMillis() < end) {
      run(100);
      Thread.sleep(50);
    }
    Thread.sleep(900); // past the click throttle
    record.findViewById(R.id.ivRecord).performClick(); // stops
    // The confirm button stays disabled until the stopped recording is ready to send.
    runUntil(() -> record.findViewById(R.id.btnConfirm).isEnabled());
    record.findViewById(R.id.btnConfirm).performClick();
    runUntil(() -> dialogShows("Update complete."));
    // The recorded file in the files directory must match, byte for byte, what the robot collected
    // under "E1".
    byte[] sent = Files.readAllBytes(activity.getFilesDir().toPath().resolve("UserNuoRecord_0.nuo"));
    assertArrayEquals(sent, robot.transferred("E1"));
    // Closes the completion dialog so the voice list can refresh.
    clickPositive();
    runUntil(() -> activity.findViewById(R.id.row1).findViewById(R.id.switchView).isEnabled());
    assertTrue(activity.findViewById(R.id.row1).findViewById(R.id.btnPlay).isEnabled());
    // switched off, then played
    activity.findViewById(R.id.row1).findViewById(R.id.switchView).performClick();
    // The switch tap must send exactly this frame.
    runUntil(() -> robot.received().contains("55AA0006200300000002D8"));
    assertTrue(robot.received().contains("55AA0006200300000002D8"));
    // Waits past the click throttle again before the play tap.
    Thread.sleep(900);
    activity.findViewById(R.id.row1).findViewById(R.id.btnPlay).performClick();
    runUntil(() -> dialogShows("Playing:Greeting"));
    assertTrue(dialogShows("Playing:Greeting"));
  }

  @Test
  public void firmwareVersionsCompareByTheirNumbers() throws Exception {
    robot.firmware = "A1.0.10"; // newer than the server's A1.0.3, though it sorts before it as text
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row3).performClick();
    runUntil(() -> dialogShows("The robot's firmware is up to date."));
    assertTrue(dialogShows("The robot's firmware is up to date."));
  }
}
