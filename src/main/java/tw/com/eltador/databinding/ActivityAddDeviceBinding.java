/*
 * Builds the view tree for the activity_add_device layout and hands back a binding whose getRoot()
 * is the ConstraintLayout at its top. inflate creates the tree from the layout resource and then
 * calls bind. bind can also be used on a tree that is already inflated. Before building the
 * object, bind checks in a fixed order that the exit button, fragment container, toolbar and
 * toolbar title exist, so a layout that lacks any of them fails at once instead of later.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivityAddDeviceBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  private ActivityAddDeviceBinding(ConstraintLayout rootView, AppCompatImageView btnExit,
      FragmentContainerView container, Toolbar toolbar, CloudTextView toolbarTitle) {
    this.rootView = rootView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static ActivityAddDeviceBinding inflate(LayoutInflater inflater) {
    // With a null parent the inflater has no container to create layout params from, so the root's
    // own layout_width and layout_height attributes are not applied until some later parent
    // assigns params.
    return inflate(inflater, null, false);
  }

 
  public static ActivityAddDeviceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater build layout params that
    // suit parent, but leaves the actual adding to the check below. When attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_add_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityAddDeviceBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnExit;
      AppCompatImageView btnExit = rootView.findViewById(id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.container;
      FragmentContainerView container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      CloudTextView toolbarTitle = rootView.findViewById(id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, for example when
      // bind is handed the root of another layout.
      return new ActivityAddDeviceBinding((ConstraintLayout) rootView, btnExit, container, toolbar,
          toolbarTitle);
    }
    // id still holds the last id tried, so the message names the missing view. With container and
    // toolbar both absent, container is checked first and is the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
