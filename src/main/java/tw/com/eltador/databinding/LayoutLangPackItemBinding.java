/*
 * Binds one language pack list item: a ConstraintLayout root holding two images, btnPlay and
 * ivSelected, and a title text, tvTitle. bind checks btnPlay, ivSelected and tvTitle in that order
 * and builds the instance only if all three exist. The inflate overloads pass it the freshly
 * inflated root.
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

public final class LayoutLangPackItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The root argument is the same object as rootView; bind takes it from a cast, not from an id
   * lookup.
   */
  private LayoutLangPackItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView btnPlay, @NonNull AppCompatImageView ivSelected,
      @NonNull ConstraintLayout root, @NonNull CloudTextView tvTitle) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLangPackItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLangPackItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the item root, not the parent, because attachToRoot is false; a
    // requested attach then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_lang_pack_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLangPackItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnPlay;
      AppCompatImageView btnPlay = rootView.findViewById(id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.ivSelected;
      AppCompatImageView ivSelected = rootView.findViewById(id);
      if (ivSelected == null) {
        break missingId;
      }

      // The root needs no lookup because it is rootView itself, so id keeps R.id.ivSelected here
      // and this step cannot break; a root that is not a ConstraintLayout throws
      // ClassCastException at this point.
      ConstraintLayout root = (ConstraintLayout) rootView;

      // tvTitle is checked last, so its id is reported only when both images were present.
      id = R.id.tvTitle;
      CloudTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new LayoutLangPackItemBinding((ConstraintLayout) rootView, btnPlay, ivSelected, root,
          tvTitle);
    }
    // Turns whichever of the three ids failed into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
