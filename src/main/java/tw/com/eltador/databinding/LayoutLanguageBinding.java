/*
 * Binds a language row with a ConstraintLayout root, a selection image cbSelected, and two
 * CloudTextViews with ids tvLanguageName and tvTranslated. Both inflate overloads end in bind,
 * which checks the three children in that order and throws on the first one missing. Afterward
 * only the root is exposed, through getRoot.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class LayoutLanguageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Private, so a LayoutLanguageBinding exists only after bind has found all three children.
   */
  private LayoutLanguageBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cbSelected, @NonNull CloudTextView tvLanguageName,
      @NonNull CloudTextView tvTranslated) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the result is the item root and can go straight to bind.
    View root = inflater.inflate(R.layout.layout_language, parent, false);
    // Attaching needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLanguageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // cbSelected is checked first, so a layout missing both it and a text view reports only
      // cbSelected.
      id = R.id.cbSelected;
      AppCompatImageView cbSelected = rootView.findViewById(id);
      if (cbSelected == null) {
        break missingId;
      }

      id = R.id.tvLanguageName;
      CloudTextView tvLanguageName = rootView.findViewById(id);
      if (tvLanguageName == null) {
        break missingId;
      }

      id = R.id.tvTranslated;
      CloudTextView tvTranslated = rootView.findViewById(id);
      if (tvTranslated == null) {
        break missingId;
      }

      // The root is cast after the lookups, so a wrong root type gives a ClassCastException, not
      // the missing-view message.
      return new LayoutLanguageBinding((ConstraintLayout) rootView, cbSelected, tvLanguageName,
          tvTranslated);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
