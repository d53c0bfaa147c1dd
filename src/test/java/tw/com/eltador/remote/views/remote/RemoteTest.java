/*
 * Tests RemoteActivity against the Robot after startHost has reset the host. open() builds the
 * activity through a controller kept for lifecycle calls, waits until the view model reports a
 * device name, then idles one more second. Frame checks take robot.received()'s size before an
 * action and compare only the frames after it. The click throttle and the heartbeat watchdog count
 * real time, so these tests sleep on the wall clock as well as stepping the looper.
 */
package tw.com.eltador.remote.views.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.remote.views.adddevice.PairingTest.clickPositive;
import static tw.com.eltador.remote.views.adddevice.PairingTest.run;
import static tw.com.eltador.remote.views.adddevice.PairingTest.runUntil;
import static tw.com.eltador.remote.views.adddevice.PairingTest.shows;
import static tw.com.eltador.remote.views.adddevice.PairingTest.startHost;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tw.com.eltador.remote.R;
import tw.com.eltador.remote.SettingsActivity;
import tw.com.eltador.remote.data.dto.LocalDevice;
import tw.com.eltador.remote.stubs.Robot;

/** The remote control of a saved ELTADOR-2S, against the stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

  private Robot robot;
  /**
   * Kept so a test can finish the lifecycle by hand after the activity finishes.
   */
  private ActivityController<RemoteActivity> controller;
  private RemoteActivity activity;
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    robot = startHost();
  }

  /** Opens the remote of the saved robot and waits until the robot has told its model. */
  private void open() throws Exception {
    Intent intent = new Intent(app, RemoteActivity.class)
        .putExtra("device", new LocalDevice(1, Robot.ADDRESS, "Kitchen", "ELTADOR2S", 1L));
    controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
    activity = controller.get();
    // connected once the robot has told its model
    runUntil(() -> !RemoteActivity.Companion.getViewModelOf(activity).getCurrentDeviceName().getValue().isEmpty());
    // A further second for the controls to settle after the connection.
    run(1000);
  }

  /** The frames the robot got after the first [before]. */
  private List<String> sent(int before) {
    List<String> all = robot.received();
    return all.subList(before, all.size());
  }

  /** The watchdog counts real time: runs the main looper for that long. */
  private static void runFor(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      run(100);
      Thread.sleep(50);
    }
  }

  @Test
  public void connectsAndSendsEachButtonsFrame() throws Exception {
    open();
    assertTrue(activity.findViewById(R.id.btnTop).isEnabled());
    int before = robot.received().size();
    int[] buttons = {R.id.btnTop, R.id.btnLeft, R.id.btnStop};
    for (int id : buttons) {
      activity.findViewById(id).performClick();
      Thread.sleep(850); // the throttle counts real time
      run(100);
    }
    // One frame for each tap, in the order of the taps.
    assertEquals(Arrays.asList("53070000004511", "5309000000451F", "53040000004512"), sent(before));
  }

  @Test
  public void aSecondPressWithin800msIsDropped() throws Exception {
    open();
    int before = robot.received().size();
    activity.findViewById(R.id.btnTop).performClick();
    // Clicked again at once, well inside the throttle window.
    activity.findViewById(R.id.btnTop).performClick();
    run(1000);
    assertEquals(Collections.singletonList("53070000004511"), sent(before));
  }

  @Test
  public void backClosesTheRemote() throws Exception {
    open();
    activity.findViewById(R.id.btnTopLeft).performClick();
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy(); // as Android destroys a finished activity
    assertTrue(activity.isDestroyed());
  }

  @Test
  public void bluetoothTurnedOffAsksToTurnItOn() throws Exception {
    open();
    // The adapter is turned off before the disconnection, so the app handles the drop with
    // Bluetooth already off.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    shadowOf(robot.device()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    run(500);
    assertFalse(activity.findViewById(R.id.btnTop).isEnabled());
    // Any shown dialog may carry the prompt, not only the latest.
    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(prompt -> prompt.isShowing()
        && shows(prompt.getWindow().getDecorView(), "Turn on Bluetooth on your phone and power on the robot, then tap OK.")));
  }

  @Test
  public void aWarningShowsItsPopup() throws Exception {
    open();
    robot.sendWarning(2);
    run(500);
    Dialog popup = ShadowDialog.getLatestDialog();
    assertTrue(popup.isShowing());
    assertTrue(shows(popup.getWindow().getDecorView(),
        "The power cable is disconnected. Please check the power supply and hold the safety rope."));
  }

  @Test
  public void noHeartbeatFor5sTurnsTheControlsOff() throws Exception {
    open();
    // From here the robot stops sending its heartbeat.
    robot.silent = true;
    runFor(3000);
    // At about 3 s without a heartbeat the controls must still be on.
    assertTrue(activity.findViewById(R.id.btnTop).isEnabled());
    runFor(3000);
    // At about 6 s, past the 5 s limit, they must be off.
    assertFalse(activity.findViewById(R.id.btnTop).isEnabled());
  }

  @Test
  public void firmwareStartingWithBAsksThenOpensTheForcedUpdate() throws Exception {
    // Set before open, so the robot reports it during the connection.
    robot.firmware = "B1.0.0";
    open();
    // Answers the question that the firmware causes, and the forced update must follow.
    clickPositive();
    run(100);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra("forceUpdate", false));
  }
}
