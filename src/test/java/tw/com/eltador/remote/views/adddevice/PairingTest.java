/*
 * Drives pairing through AddDeviceActivity and holds the static helpers that the other test
 * classes import. startHost resets the state that outlives one application in this JVM and brings
 * up the file server and Robot. run and runUntil advance Robolectric's main looper in 100 ms steps
 * and sleep in real time between them, so the app's worker threads can post back. clickPositive
 * answers the latest dialog, and shows searches a view tree for an exact text. The one test goes
 * from the model choice through the rename screen back to the list, checking the first frame the
 * robot received on the way.
 */
package tw.com.eltador.remote.views.adddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.junit.Before;
import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tw.com.eltador.remote.R;
import tw.com.eltador.remote.core.EltadorDevice;
import tw.com.eltador.remote.data.DataModule;
import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.remote.stubs.Robot;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

  /**
   * The Robot that startHost installed; the test reads the frames it received.
   */
  private Robot robot;

  @Before
  public void setUp() throws Exception {
    robot = startHost();
  }

  /**
   * The phone as a user leaves it for the app: permissions granted, English chosen, no robot saved or
   * connected (the database and the connection outlive an application in this JVM), the stand-in robot
   * (an ELTADOR-2S) beside it and the servers up.
   */
  public static Robot startHost() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Granted up front, so no runtime permission request interrupts scanning or connecting.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    // commit() writes synchronously, so the language is stored before any activity reads the
    // preferences.
    app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("CurrentLanguage", "en_us").commit();
    EltadorDevice.destroyInstance();
    // The clear runs on its own thread and is joined, so the tables are empty before the method
    // goes on.
    Thread clear = new Thread(() -> DataModule.database(app).clearAllTables());
    clear.start();
    clear.join();
    // Robolectric does not create the manifest's providers on its own, so the okdownload provider
    // is registered here under its authority.
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    FileServer.start();
    // Installed last, after the connection singleton has been dropped and the file server started.
    return Robot.install();
  }

  /**
   * Steps in whole 100 ms slices while t is below millis: 500 gives five steps, 50 still gives
   * one, and 0 gives none. The 5 ms sleep lets worker threads run between steps.
   */
  public static void run(long millis) throws InterruptedException {
    for (long t = 0; t < millis; t += 100) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(5);
    }
  }

  /** Runs the main looper (and lets the app's worker threads run) until done, 30 s at most. */
  public static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
    // The deadline is wall-clock time, not looper time. On timeout the loop just returns, so the
    // caller's next assertion is what fails.
    long end = System.currentTimeMillis() + 30000;
    // The condition is tested before each step, so a condition that already holds returns at once
    // without idling.
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
  }

  /** Answers the dialog on screen with its positive button, as the user does. */
  public static void clickPositive() {
    // The latest dialog may be a platform or an AppCompat AlertDialog; the two types share no
    // getButton, so the cast is chosen by type.
    android.app.Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog instanceof android.app.AlertDialog) {
      ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    } else {
      ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
  }

  /** Whether a text view under the view shows the text. */
  public static boolean shows(View view, String text) {
    // contentEquals compares the whole text, including styled CharSequence text, so a substring
    // does not match.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return true;
    }
    // Depth-first over the children, stopping at the first match.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void aChosenModelIsFoundConnectedNamedAndListed() throws Exception {
    AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
    NavController nav = Navigation.findNavController(activity, R.id.container);
    // Each run between steps lets the navigation or fragment transaction finish before the next
    // view is looked up.
    run(500);
    nav.navigate(R.id.chooseFragment);
    run(500);
    activity.findViewById(R.id.device1).performClick();
    run(500);
    activity.findViewById(R.id.btnNext).performClick();
    // Answers the dialog that the Next tap shows.
    clickPositive();
    // Ten seconds of looper time for the scan, the connection and the first exchange with the
    // robot.
    run(10000);
    assertEquals("55AA000410000000EB", robot.received().get(0));
    assertEquals(R.id.renameDeviceFragment, nav.getCurrentDestination().getId());

    ((EditText) activity.findViewById(R.id.etDeviceName)).setText("Kitchen");
    activity.findViewById(R.id.btnNext).performClick();
    run(2000);
    // Saving the name returns to the device list, where the new row must show.
    assertEquals(R.id.deviceListFragment, nav.getCurrentDestination().getId());
    assertTrue(shows(activity.findViewById(R.id.recyclerView), "Kitchen"));
  }
}
