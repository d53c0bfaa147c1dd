/*
 * Binds the activity_main layout, a ConstraintLayout root holding the remote-control buttons,
 * connect and disconnect buttons, two RelativeLayout groups, a top bar and an update-mode text
 * view. inflate produces the tree and passes it to bind. bind looks up 22 child views one by one
 * and stops at the first absent id. A layout edit that removes or renames any of these ids
 * therefore makes every inflate fail with a NullPointerException naming that id.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivityMainBinding implements ViewBinding {
 
  private final ConstraintLayout rootView;

  /**
   * bind calls this constructor only after all 22 lookups have returned non-null views, so every
   * argument it receives is non-null.
   */
  private ActivityMainBinding(ConstraintLayout rootView, ImageButton btn2x,
      ImageButton btnAutoLeft, ImageButton btnAutoRight, ImageButton btnAutoTop,
      ImageView btnBottom, Button btnConnect388, Button btnConnectOld, Button btnDisconnect,
      ImageView btnLeft, ImageView btnOk, ImageView btnRight, ImageView btnSetup,
      ImageButton btnSpray, ImageButton btnStop, ImageView btnTop, ImageView btnTopLeft,
      ImageButton btnTopRight, ImageButton btnWater, RelativeLayout debugLayout,
      RelativeLayout layoutRemote, ConstraintLayout topBar, CloudTextView tvUpdateMode) {
    this.rootView = rootView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_* attributes are not honored until the
    // caller adds it to a container.
    return inflate(inflater, null, false);
  }

 
  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order listed here, so the reported id depends on this order. If btnOk and
   * btnWater are both missing, btnOk is checked earlier and is the one named.
   */
  public static ActivityMainBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btn2x;
      // The lookup result is cast to ImageButton, so a view with this id of another class throws
      // ClassCastException instead of taking the missing-view path.
      ImageButton btn2x = rootView.findViewById(id);
      if (btn2x == null) {
        break missingId;
      }

      id = R.id.btnAutoLeft;
      ImageButton btnAutoLeft = rootView.findViewById(id);
      if (btnAutoLeft == null) {
        break missingId;
      }

      id = R.id.btnAutoRight;
      ImageButton btnAutoRight = rootView.findViewById(id);
      if (btnAutoRight == null) {
        break missingId;
      }

      id = R.id.btnAutoTop;
      ImageButton btnAutoTop = rootView.findViewById(id);
      if (btnAutoTop == null) {
        break missingId;
      }

      id = R.id.btnBottom;
      // btnBottom, btnLeft, btnOk, btnRight, btnSetup, btnTop and btnTopLeft are declared as
      // ImageView while the other arrow and action buttons are ImageButton. ImageButton extends
      // ImageView, so these lookups accept either class, but the ImageButton ones do not.
      ImageView btnBottom = rootView.findViewById(id);
      if (btnBottom == null) {
        break missingId;
      }

      id = R.id.btnConnect388;
      // Button lookups accept any Button subclass in the layout, but a plain TextView with this id
      // would fail the cast.
      Button btnConnect388 = rootView.findViewById(id);
      if (btnConnect388 == null) {
        break missingId;
      }

      id = R.id.btnConnectOld;
      Button btnConnectOld = rootView.findViewById(id);
      if (btnConnectOld == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = rootView.findViewById(id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnLeft;
      ImageView btnLeft = rootView.findViewById(id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btnOk;
      ImageView btnOk = rootView.findViewById(id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btnRight;
      ImageView btnRight = rootView.findViewById(id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.btnSetup;
      ImageView btnSetup = rootView.findViewById(id);
      if (btnSetup == null) {
        break missingId;
      }

      id = R.id.btnSpray;
      ImageButton btnSpray = rootView.findViewById(id);
      if (btnSpray == null) {
        break missingId;
      }

      id = R.id.btnStop;
      ImageButton btnStop = rootView.findViewById(id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnTop;
      ImageView btnTop = rootView.findViewById(id);
      if (btnTop == null) {
        break missingId;
      }

      id = R.id.btnTopLeft;
      ImageView btnTopLeft = rootView.findViewById(id);
      if (btnTopLeft == null) {
        break missingId;
      }

      id = R.id.btnTopRight;
      // btnTopRight is an ImageButton whereas btnTopLeft is an ImageView, so the two corner views
      // have different type requirements in the layout.
      ImageButton btnTopRight = rootView.findViewById(id);
      if (btnTopRight == null) {
        break missingId;
      }

      id = R.id.btnWater;
      ImageButton btnWater = rootView.findViewById(id);
      if (btnWater == null) {
        break missingId;
      }

      id = R.id.debugLayout;
      // Group containers are required just like the buttons, so removing debugLayout or
      // layoutRemote from the layout breaks binding even if their children remain.
      RelativeLayout debugLayout = rootView.findViewById(id);
      if (debugLayout == null) {
        break missingId;
      }

      id = R.id.layoutRemote;
      RelativeLayout layoutRemote = rootView.findViewById(id);
      if (layoutRemote == null) {
        break missingId;
      }

      id = R.id.topBar;
      // topBar is a ConstraintLayout nested under the root and is found by its own id. It is
      // separate from the root cast below.
      ConstraintLayout topBar = rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvUpdateMode;
      // CloudTextView comes from the app's cloudlang package. The cast requires the layout to
      // declare that exact class or a subclass at this id.
      CloudTextView tvUpdateMode = rootView.findViewById(id);
      if (tvUpdateMode == null) {
        break missingId;
      }

      // The root cast needs the layout's top element to be a ConstraintLayout, or
      // ClassCastException is thrown.
      return new ActivityMainBinding((ConstraintLayout) rootView, btn2x, btnAutoLeft, btnAutoRight,
          btnAutoTop, btnBottom, btnConnect388, btnConnectOld, btnDisconnect, btnLeft, btnOk,
          btnRight, btnSetup, btnSpray, btnStop, btnTop, btnTopLeft, btnTopRight, btnWater,
          debugLayout, layoutRemote, topBar, tvUpdateMode);
    }
    // Turns the numeric id of the failed lookup into its resource name, so the exception reads
    // like the id in the layout file.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
