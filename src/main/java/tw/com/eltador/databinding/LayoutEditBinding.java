/*
 * Binds a small edit layout whose LinearLayoutCompat root contains an AppCompatEditText with id
 * edit. Inflation goes through bind, which requires the edit text before it constructs the
 * instance; getRoot then returns the same root view.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class LayoutEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Only bind calls this, after the edit view was found.
   */
  private LayoutEditBinding(@NonNull LinearLayoutCompat rootView, @NonNull AppCompatEditText edit) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_edit, parent, false);
    // With attachToParent true the root is added to the parent by hand, which needs a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditBinding bind(@NonNull View rootView) {
    int id;
    // A missing edit view breaks out here with id equal to R.id.edit, so the message names that
    // id.
    missingId: {
      id = R.id.edit;
      AppCompatEditText edit = rootView.findViewById(id);
      if (edit == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat; any other root type throws ClassCastException here,
      // even though edit was found.
      return new LayoutEditBinding((LinearLayoutCompat) rootView, edit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
