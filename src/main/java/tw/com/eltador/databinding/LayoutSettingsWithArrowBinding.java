/*
 * Binds a settings row that adds an arrow image, ivArrow, to the title and value texts. The root
 * ConstraintLayout is exposed both through getRoot and as layoutRow. bind checks ivArrow, then
 * casts the root, then checks tvTitle and tvValue; a missing view stops it with a
 * NullPointerException naming the id, and only a complete set reaches the constructor.
 * FragmentSettingsBinding calls this bind for row3, row4, row5 and row8.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class LayoutSettingsWithArrowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layoutRow;

  @NonNull
  public final CloudTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvValue;

  /**
   * container is the cast root, so layoutRow and getRoot() return the same view.
   */
  private LayoutSettingsWithArrowBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivArrow, @NonNull ConstraintLayout container,
      @NonNull CloudTextView title, @NonNull AppCompatTextView value) {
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
  public static LayoutSettingsWithArrowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsWithArrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_settings_with_arrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsWithArrowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // ivArrow is looked up before the root cast, so a layout without it reports the missing id
      // even if its root is not a ConstraintLayout.
      id = R.id.ivArrow;
      AppCompatImageView ivArrow = rootView.findViewById(id);
      if (ivArrow == null) {
        break missingId;
      }

      // id still holds R.id.ivArrow here, but the cast can only throw ClassCastException and never
      // breaks, so that value is not reported from this step.
      ConstraintLayout contianer = (ConstraintLayout) rootView;

      id = R.id.tvTitle;
      // The lookup is relative to this row, which keeps apart rows that share the tvTitle id.
      CloudTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tvValue;
      AppCompatTextView value = rootView.findViewById(id);
      if (value == null) {
        break missingId;
      }

      return new LayoutSettingsWithArrowBinding((ConstraintLayout) rootView, ivArrow, contianer,
          title, value);
    }
    // id is R.id.ivArrow, R.id.tvTitle or R.id.tvValue, whichever lookup returned null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
