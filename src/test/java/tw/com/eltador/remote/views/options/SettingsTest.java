package tw.com.eltador.remote.views.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Paths;

import tw.com.eltador.remote.R;
import tw.com.eltador.remote.SettingsActivity;
import tw.com.eltador.remote.data.dto.LocalDevice;
import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.remote.stubs.Robot;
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
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("CurrentLanguage", "en_us").commit();
    // as Android does at the app's start, which Robolectric leaves to the first query: the manifest's providers
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    // and a phone with room on its storage (okdownload checks before it writes)
    ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
    robot = Robot.install();
    robot.updateMode = true;
    FileServer.start();
  }

  /** The remote control connected to the robot, then its setup button: the settings screen. */
  private SettingsActivity openSettings() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, RemoteActivity.class)
        .putExtra("device", new LocalDevice(1, Robot.ADDRESS, "Kitchen", "ELTADOR2S", 1L));
    remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    runUntil(() -> !RemoteActivity.Companion.getViewModelOf(remote).getCurrentDeviceName().getValue().isEmpty());
    run(1500);
    remote.findViewById(R.id.btnSetup).performClick();
    Intent settings = shadowOf(remote).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    run(500);
    return activity;
  }

  private static String value(SettingsActivity activity, int row) {
    return ((TextView) activity.findViewById(row).findViewById(R.id.tvValue)).getText().toString();
  }

  @Test
  public void showsTheModelAndFirmwareVersion() throws Exception {
    SettingsActivity activity = openSettings();
    assertEquals("ELTADOR-2S", value(activity, R.id.row1));
    assertEquals("A1.0.3", value(activity, R.id.row2));
  }

  @Test
  public void theVolumeReachesTheRobot() throws Exception {
    SettingsActivity activity = openSettings();
    SeekBar seekBar = activity.findViewById(R.id.seekBar);
    seekBar.setProgress(8);
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    runUntil(() -> robot.volume == 8);
    assertEquals(8, robot.volume);
  }

  @Test
  public void aFirmwareUpdateRunsToItsEndAndTheRobotHasTheWholeFile() throws Exception {
    robot.firmware = "A1.0.2";
    SettingsActivity activity = openSettings();
    activity.findViewById(R.id.row3).performClick();
    runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New firmware is available for the robot. Update now?"));
    clickPositive();
    byte[] image = Files.readAllBytes(Paths.get(
        "stubs/server/files/www.cleaner-vendor.example/app_document/ELTADOR2S/FW_OTA/ELTADOR2S_A1.0.3.bin"));
    runUntil(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog.isShowing() && shows(dialog.getWindow().getDecorView(), "Firmware update complete.\nPlease restart the robot.");
    });
    assertArrayEquals(image, robot.transferred("D0"));
    assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Firmware update complete.\nPlease restart the robot."));
  }
}
