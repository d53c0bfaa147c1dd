/*
 * Inflates or binds activity_options, a RelativeLayout root that must contain a
 * FragmentContainerView and a toolbar. bind checks the container first and then the toolbar, and
 * the first absent one is named in a NullPointerException. Only the root is reachable afterwards,
 * through getRoot().
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivityOptionsBinding implements ViewBinding {

  private final RelativeLayout rootView;

  private ActivityOptionsBinding(RelativeLayout rootView, FragmentContainerView container,
      Toolbar toolbar) {
    this.rootView = rootView;
  }

 
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

 
  public static ActivityOptionsBinding inflate(LayoutInflater inflater) {
    // A null parent and no attachment. The root keeps no layout params from a container until one
    // is added.
    return inflate(inflater, null, false);
  }

 
  public static ActivityOptionsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Supplying parent here only affects layout params. Attaching is done by the addView below
    // when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityOptionsBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // The container must be a FragmentContainerView or a subclass, otherwise the implicit cast
      // throws ClassCastException.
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

      // The root has to be a RelativeLayout for this cast to succeed.
      return new ActivityOptionsBinding((RelativeLayout) rootView, container, toolbar);
    }
    // id is the one whose lookup returned null. If the container is present but the toolbar is
    // not, this names the toolbar id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
