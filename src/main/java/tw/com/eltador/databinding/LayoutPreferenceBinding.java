/*
 * Binds a preference row whose LinearLayout root holds a CloudTextView under the platform id
 * android.R.id.title rather than an app id. bind requires that view and then builds the binding;
 * the inflate overloads create the root and pass it to bind.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class LayoutPreferenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutPreferenceBinding(@NonNull LinearLayout rootView, @NonNull CloudTextView title) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root because the inflater is told not to attach; attaching, if asked for,
    // happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPreferenceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Because this is the platform id, a missing title is reported under the android package's
      // resource name, not the app's.
      id = android.R.id.title;
      CloudTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout fails with ClassCastException here.
      return new LayoutPreferenceBinding((LinearLayout) rootView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
