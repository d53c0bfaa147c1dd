/*
 * Binds one settings row: a ConstraintLayout root with a title text and a value text. The root
 * itself is exposed as layoutRow beside tvTitle and tvValue, so callers reach the whole row as
 * well as its two texts. bind needs only two id lookups, and it receives either a freshly inflated
 * root or a row view passed in by FragmentSettingsBinding.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class LayoutSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind passes the cast root in for both.
   */
  @NonNull
  public final ConstraintLayout layoutRow;

  @NonNull
  public final CloudTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvValue;

  /**
   * The parameter names differ from the fields: container goes to layoutRow, title to tvTitle and
   * value to tvValue.
   */
  private LayoutSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull CloudTextView title,
      @NonNull AppCompatTextView value) {
    this.rootView = rootView;
    this.layoutRow = container;
    this.tvTitle = title;
    this.tvValue = value;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The cast comes first, so a row root that is not a ConstraintLayout throws
      // ClassCastException before any id is checked.
      ConstraintLayout contianer = (ConstraintLayout) rootView;

      id = R.id.tvTitle;
      // The search starts at this row's view, so when several rows share these ids each binding
      // gets its own row's children.
      CloudTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tvValue;
      AppCompatTextView value = rootView.findViewById(id);
      if (value == null) {
        break missingId;
      }

      return new LayoutSettingsBinding((ConstraintLayout) rootView, contianer, title, value);
    }
    // id here is either R.id.tvTitle or R.id.tvValue, whichever lookup returned null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
