/*
 * Binds the divider layout, a FrameLayout root that must contain a child with ID line. inflate
 * builds the tree detached, attaches it to the parent when asked, and passes it to bind. bind
 * checks that the line child exists before building the binding, and only the root is kept,
 * reachable through getRoot.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

@SuppressWarnings("all")
public final class PrefrenceDividerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private PrefrenceDividerBinding(@NonNull FrameLayout rootView, @NonNull View line) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefrenceDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefrenceDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params; attachToParent true with a null parent makes
    // addView throw.
    View root = inflater.inflate(R.layout.prefrence_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefrenceDividerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      View line = rootView.findViewById(R.id.line);
      if (line == null) {
        id = R.id.line;
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new PrefrenceDividerBinding((FrameLayout) rootView, line);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
