/*
 * Inflates or binds activity_settings, a RelativeLayout root that must hold one
 * FragmentContainerView with the container id. That single lookup is the only check bind makes
 * before building the binding. If it fails, the container's resource name goes into a
 * NullPointerException.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentContainerView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivitySettingsBinding implements ViewBinding {
  private final RelativeLayout rootView;

  private ActivitySettingsBinding(RelativeLayout rootView, FragmentContainerView container) {
    this.rootView = rootView;
  }

 
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

 
  public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment, so the root's layout_*
    // attributes are ignored until it is placed in a container.
    return inflate(inflater, null, false);
  }

 
  public static ActivitySettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySettingsBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // A null rootView throws a NullPointerException here, from the method call, before any
      // labeled break.
      id = R.id.container;
      FragmentContainerView container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      // ClassCastException if the root element of the view passed in is not a RelativeLayout.
      return new ActivitySettingsBinding((RelativeLayout) rootView, container);
    }
    // Only one lookup can fail, so the message always names the container id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
