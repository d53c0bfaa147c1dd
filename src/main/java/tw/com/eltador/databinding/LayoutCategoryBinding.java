/*
 * Binds the category layout, whose LinearLayout root holds one CloudTextView with id textView.
 * Both inflate overloads end in bind, which requires that text view before building the binding;
 * afterward callers reach the root through getRoot.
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

public final class LayoutCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Private, so it runs only from bind once the text view was found.
   */
  private LayoutCategoryBinding(@NonNull LinearLayout rootView, @NonNull CloudTextView textView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root itself, which bind then casts
    // to LinearLayout.
    View root = inflater.inflate(R.layout.layout_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCategoryBinding bind(@NonNull View rootView) {
    int id;
    // The block holds a single lookup; a null result breaks out with id still equal to
    // R.id.textView, and the exception then names that id.
    missingId: {
      id = R.id.textView;
      CloudTextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      return new LayoutCategoryBinding((LinearLayout) rootView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
