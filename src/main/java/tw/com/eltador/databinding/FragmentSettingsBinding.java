/*
 * Wraps the inflated settings screen and gives typed access to its toolbar, seek bar, loading
 * frame, audio section and the setting rows row1 to row5, row8 and row9. Callers either inflate
 * the layout through one of the two inflate overloads or hand an already inflated view to bind.
 * Both routes end in bind, which looks up every required child by id, wraps each row view in its
 * own row binding, and only then calls the private constructor. The first missing child stops the
 * lookups and raises an exception naming that id, so a returned instance has every field set.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

/**
 * All fields are final and are assigned once, from values bind has already checked for null.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Holds the view bind received, cast to ConstraintLayout, and getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat layoutSettingAudio;

  @NonNull
  public final FrameLayout loading;

  /**
   * Row bindings search inside their own row view, so the tvTitle and tvValue of row1 belong to
   * that row even though every row uses the same child ids.
   */
  @NonNull
  public final LayoutSettingsBinding row1;

  @NonNull
  public final LayoutSettingsBinding row2;

  /**
   * Arrow rows expose the same layoutRow, tvTitle and tvValue fields as plain rows, but their bind
   * also requires an ivArrow child.
   */
  @NonNull
  public final LayoutSettingsWithArrowBinding row3;

  @NonNull
  public final LayoutSettingsWithArrowBinding row4;

  @NonNull
  public final LayoutSettingsWithArrowBinding row5;

  @NonNull
  public final LayoutSettingsWithArrowBinding row8;

  @NonNull
  public final LayoutSettingsBinding row9;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CloudTextView tvCategoryAudio;

  /**
   * Private, so within this class instances come only from bind, after every argument has been
   * found.
   */
  private FragmentSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull CloudTextView labelAudio, @NonNull LinearLayoutCompat layoutSettingAudio,
      @NonNull LinearLayoutCompat layoutSettingManage, @NonNull FrameLayout loading,
      @NonNull LayoutSettingsBinding row1, @NonNull LayoutSettingsBinding row2,
      @NonNull LayoutSettingsWithArrowBinding row3, @NonNull LayoutSettingsWithArrowBinding row4,
      @NonNull LayoutSettingsWithArrowBinding row5, @NonNull LayoutSettingsWithArrowBinding row8,
      @NonNull LayoutSettingsBinding row9, @NonNull ScrollView scrollView,
      @NonNull AppCompatSeekBar seekBar, @NonNull Toolbar toolbar,
      @NonNull CloudTextView tvCategoryAudio, @NonNull CloudTextView tvCategoryManage) {
    this.rootView = rootView;
    this.layoutSettingAudio = layoutSettingAudio;
    this.loading = loading;
    this.row1 = row1;
    this.row2 = row2;
    this.row3 = row3;
    this.row4 = row4;
    this.row5 = row5;
    this.row8 = row8;
    this.row9 = row9;
    this.seekBar = seekBar;
    this.toolbar = toolbar;
    this.tvCategoryAudio = tvCategoryAudio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes get no layout params from a
   * container; use the three-argument form when a parent is known.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root from the
    // parent's type; attaching is done by hand below, so the inflater returns the layout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is written before each findViewById, which lets the code after the block name the right
      // view; moving an assignment after its lookup would report the previous id instead.
      id = R.id.labelAudio;
      CloudTextView labelAudio = rootView.findViewById(id);
      if (labelAudio == null) {
        break missingId;
      }

      id = R.id.layoutSettingAudio;
      LinearLayoutCompat layoutSettingAudio = rootView.findViewById(id);
      if (layoutSettingAudio == null) {
        break missingId;
      }

      id = R.id.layoutSettingManage;
      LinearLayoutCompat layoutSettingManage = rootView.findViewById(id);
      if (layoutSettingManage == null) {
        break missingId;
      }

      id = R.id.loading;
      FrameLayout loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      // findViewById searches the whole tree under rootView and takes the first match, so each row
      // id must appear once in this layout.
      id = R.id.row1;
      View row1 = rootView.findViewById(id);
      if (row1 == null) {
        break missingId;
      }
      // The nested bind runs at once and throws its own exception, naming its own child id, if the
      // row lacks tvTitle or tvValue; that exception leaves this method uncaught.
      LayoutSettingsBinding binding_row1 = LayoutSettingsBinding.bind(row1);

      id = R.id.row2;
      View row2 = rootView.findViewById(id);
      if (row2 == null) {
        break missingId;
      }
      LayoutSettingsBinding binding_row2 = LayoutSettingsBinding.bind(row2);

      id = R.id.row3;
      View row3 = rootView.findViewById(id);
      if (row3 == null) {
        break missingId;
      }
      LayoutSettingsWithArrowBinding binding_row3 = LayoutSettingsWithArrowBinding.bind(row3);

      id = R.id.row4;
      View row4 = rootView.findViewById(id);
      if (row4 == null) {
        break missingId;
      }
      LayoutSettingsWithArrowBinding binding_row4 = LayoutSettingsWithArrowBinding.bind(row4);

      id = R.id.row5;
      View row5 = rootView.findViewById(id);
      if (row5 == null) {
        break missingId;
      }
      LayoutSettingsWithArrowBinding binding_row5 = LayoutSettingsWithArrowBinding.bind(row5);

      id = R.id.row8;
      View row8 = rootView.findViewById(id);
      if (row8 == null) {
        break missingId;
      }
      LayoutSettingsWithArrowBinding binding_row8 = LayoutSettingsWithArrowBinding.bind(row8);

      id = R.id.row9;
      View row9 = rootView.findViewById(id);
      if (row9 == null) {
        break missingId;
      }
      LayoutSettingsBinding binding_row9 = LayoutSettingsBinding.bind(row9);

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      AppCompatSeekBar seekBar = rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCategoryAudio;
      CloudTextView tvCategoryAudio = rootView.findViewById(id);
      if (tvCategoryAudio == null) {
        break missingId;
      }

      id = R.id.tvCategoryManage;
      CloudTextView tvCategoryManage = rootView.findViewById(id);
      if (tvCategoryManage == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeded, so a root of another type shows up as
      // a ClassCastException, not as a missing-id message.
      return new FragmentSettingsBinding((ConstraintLayout) rootView, labelAudio, layoutSettingAudio,
          layoutSettingManage, loading, binding_row1, binding_row2, binding_row3, binding_row4,
          binding_row5, binding_row8, binding_row9, scrollView, seekBar, toolbar, tvCategoryAudio,
          tvCategoryManage);
    }
    // getResourceName turns the numeric id into its package:type/entry resource name, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view reaches this one throw, because each failed check only breaks out of the
    // block.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
