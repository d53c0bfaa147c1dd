package tw.com.eltador.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.remote.stubs.Robot;

/**
 * Starts the app in its host, Robolectric, as Android starts it: the manifest's application, then
 * the launcher activity from a launcher intent (or the activity named by -Dactivity, with the string
 * extras of -Dextras=key=value,...), and each activity that one starts in turn, letting the main
 * looper run on (a finished one is destroyed). Prints the activity on screen and its texts and writes its window to
 * target/start.png. The stand-in robot (an ELTADOR-2S) and servers of stubs/ are there before the
 * app starts. Run by `mvn -B test -Pstart`, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Robot.install();
    // Creates OkDownload's provider and registers it under this authority before the first
    // activity, which may download through OkDownload.
    Robolectric.setupContentProvider(OkDownloadProvider.class, "tw.com.eltador.remote.com.liulishuo.okdownload");
    FileServer.start();
    Intent intent = firstIntent();
    Activity activity = null;
    while (intent != null) {
      // firstIntent always names a class, so activity is set by the time an intent without one
      // turns up.
      if (intent.getComponent() == null) { // the host's own screen (a permission, Bluetooth, a store page)
        System.out.println("[host] " + intent.getAction() + " " + intent.getData());
        // Robolectric launches no host screen, so the loop follows the next intent the same
        // activity started.
        intent = shadowOf(activity).getNextStartedActivity();
        continue;
      }
      // asSubclass throws ClassCastException if the named class is not an Activity.
      Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      System.out.println("[start] " + cls.getName() + " " + intent.getExtras());
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
      activity = controller.get();
      // Advances the main looper's clock 5 s and runs what falls due, so delayed starts such as a
      // splash delay happen.
      ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
      // Pops one started intent; the loop ends when the last activity started nothing more.
      intent = shadowOf(activity).getNextStartedActivity();
      // The last activity is kept even when finishing, so its window can still be printed and
      // drawn.
      if (activity.isFinishing() && intent != null) { // Android destroys a finished activity
        controller.pause().stop().destroy();
      }
    }
    // Runs what is due now, without moving the clock.
    ShadowLooper.idleMainLooper();
    System.out.println("[on screen] " + activity.getClass().getName());
    View root = activity.getWindow().getDecorView();
    printTexts(root);
    // createBitmap throws on a zero width or height, so the window must have been laid out.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Relative to the working directory; FileOutputStream throws if target/ is missing.
    File png = new File("target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("[window] " + png.getAbsolutePath());
  }

  private static Intent firstIntent() {
    String name = System.getProperty("activity", "");
    Intent intent;
    if (name.isEmpty()) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      // Throws if the app has no launcher activity; with several, the first one resolved is used.
      ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
          .queryIntentActivities(intent, 0).get(0);
      intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    } else {
      intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
    }
    // An empty property splits to one empty string with no '=', so no extras are added. Values
    // cannot hold ','. Any '=' after the first stays in the value: a=b=c gives key a, value "b=c".
    for (String pair : System.getProperty("extras", "").split(",")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        intent.putExtra(kv[0].trim(), kv[1].trim());
      }
    }
    return intent;
  }

  /**
   * Walks depth first. A view that is not VISIBLE hides its whole subtree, even children that are
   * visible.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("[text] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
