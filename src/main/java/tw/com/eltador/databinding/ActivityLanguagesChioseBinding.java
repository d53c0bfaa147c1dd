/*
 * Inflates or binds the activity_languages_chiose layout, whose root is a RelativeLayout. bind
 * requires a confirm FrameLayout, a RecyclerView and a toolbar under that root before it builds
 * the binding. The first one not found becomes a NullPointerException carrying that view's
 * resource name.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivityLanguagesChioseBinding implements ViewBinding {
  private final RelativeLayout rootView;

  private ActivityLanguagesChioseBinding(RelativeLayout rootView, FrameLayout btnConfirm,
      RecyclerView recyclerView, Toolbar toolbar) {
    this.rootView = rootView;
  }

 
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

 
  public static ActivityLanguagesChioseBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

 
  public static ActivityLanguagesChioseBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The layout root is created with parent's layout params but is added to parent only when
    // attachToParent asks for it.
    View root = inflater.inflate(R.layout.activity_languages_chiose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityLanguagesChioseBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // findViewById searches the root and its descendants. The generic result is cast to the
      // declared type, so a view with this id that is not a FrameLayout throws ClassCastException
      // here rather than returning null.
      id = R.id.btnConfirm;
      FrameLayout btnConfirm = rootView.findViewById(id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Fails with ClassCastException if the inflated root is not a RelativeLayout.
      return new ActivityLanguagesChioseBinding((RelativeLayout) rootView, btnConfirm, recyclerView,
          toolbar);
    }
    // Reached only by a break, with id set to the lookup that returned null. If recyclerView is
    // the first absent view, its resource name is the one placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
