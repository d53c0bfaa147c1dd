/*
 * Binds the voice list screen: a toolbar plus six rows, each bound with LayoutVoiceItemBinding.
 * The inflate overloads produce the root view and pass it to bind. bind checks the manage
 * container, the six row views, the scroll view and the toolbar in that order, wraps each row as
 * soon as it is found, and builds the instance only when all are present. The first absent id ends
 * the checks and is reported in a NullPointerException.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

/**
 * Every public field is final and non-null once bind returns.
 */
public final class FragmentVoiceListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each row field is the binding built from one row view, so there are six separate instances
   * even though they share a type.
   */
  @NonNull
  public final LayoutVoiceItemBinding row1;

  @NonNull
  public final LayoutVoiceItemBinding row2;

  @NonNull
  public final LayoutVoiceItemBinding row3;

  @NonNull
  public final LayoutVoiceItemBinding row4;

  @NonNull
  public final LayoutVoiceItemBinding row5;

  @NonNull
  public final LayoutVoiceItemBinding row6;

  @NonNull
  public final Toolbar toolbar;

  private FragmentVoiceListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat layoutSettingManage, @NonNull LayoutVoiceItemBinding row1,
      @NonNull LayoutVoiceItemBinding row2, @NonNull LayoutVoiceItemBinding row3,
      @NonNull LayoutVoiceItemBinding row4, @NonNull LayoutVoiceItemBinding row5,
      @NonNull LayoutVoiceItemBinding row6, @NonNull ScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.row1 = row1;
    this.row2 = row2;
    this.row3 = row3;
    this.row4 = row4;
    this.row5 = row5;
    this.row6 = row6;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVoiceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVoiceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root; attaching, if asked for, happens next
    // by hand.
    View root = inflater.inflate(R.layout.fragment_voice_list, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVoiceListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.layoutSettingManage;
      LinearLayoutCompat layoutSettingManage = rootView.findViewById(id);
      if (layoutSettingManage == null) {
        break missingId;
      }

      // Row ids are looked up from the screen root, and findViewById returns the first match in
      // the tree, so each row id must be unique in this layout.
      id = R.id.row1;
      View row1 = rootView.findViewById(id);
      if (row1 == null) {
        break missingId;
      }
      // Binding a row right after finding it means a row with a broken inner layout aborts before
      // later rows are looked up, and the exception comes from the row binding.
      LayoutVoiceItemBinding binding_row1 = LayoutVoiceItemBinding.bind(row1);

      id = R.id.row2;
      View row2 = rootView.findViewById(id);
      if (row2 == null) {
        break missingId;
      }
      LayoutVoiceItemBinding binding_row2 = LayoutVoiceItemBinding.bind(row2);

      id = R.id.row3;
      View row3 = rootView.findViewById(id);
      if (row3 == null) {
        break missingId;
      }
      LayoutVoiceItemBinding binding_row3 = LayoutVoiceItemBinding.bind(row3);

      id = R.id.row4;
      View row4 = rootView.findViewById(id);
      if (row4 == null) {
        break missingId;
      }
      LayoutVoiceItemBinding binding_row4 = LayoutVoiceItemBinding.bind(row4);

      id = R.id.row5;
      View row5 = rootView.findViewById(id);
      if (row5 == null) {
        break missingId;
      }
      LayoutVoiceItemBinding binding_row5 = LayoutVoiceItemBinding.bind(row5);

      id = R.id.row6;
      View row6 = rootView.findViewById(id);
      if (row6 == null) {
        break missingId;
      }
      LayoutVoiceItemBinding binding_row6 = LayoutVoiceItemBinding.bind(row6);

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a ConstraintLayout fails with
      // ClassCastException after all ids were found.
      return new FragmentVoiceListBinding((ConstraintLayout) rootView, layoutSettingManage,
          binding_row1, binding_row2, binding_row3, binding_row4, binding_row5, binding_row6,
          scrollView, toolbar);
    }
    // Reached only by a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
