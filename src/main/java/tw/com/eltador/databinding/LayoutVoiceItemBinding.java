/*
 * Gives typed access to the views of the voice item layout. Both inflate overloads build the
 * layout without attaching it, add it to the parent if asked, and pass the root to bind. bind
 * finds each required child by ID and throws, naming the first one absent. After that, callers
 * reach the children through the public fields and the ConstraintLayout through getRoot.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

@SuppressWarnings("all")
public final class LayoutVoiceItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView btnPlay;

  @NonNull
  public final AppCompatImageView ivRecord;

  @NonNull
  public final SwitchCompat switchView;

  @NonNull
  public final CloudTextView tvTitle;

  private LayoutVoiceItemBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView btnPlay,
      @NonNull AppCompatImageView ivRecord, @NonNull ConstraintLayout layout,
      @NonNull SwitchCompat switchView, @NonNull CloudTextView tvTitle) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.ivRecord = ivRecord;
    this.switchView = switchView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout params while addView
    // below does the attaching; attachToParent true with a null parent makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.layout_voice_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVoiceItemBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so a break out of missingId leaves it naming the first missing
    // child, checked in the order btnPlay, ivRecord, switchView, tvTitle.
    int id;
    missingId: {
      id = R.id.btnPlay;
      AppCompatImageView btnPlay = rootView.findViewById(id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.ivRecord;
      AppCompatImageView ivRecord = rootView.findViewById(id);
      if (ivRecord == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; any other root type fails here with
      // ClassCastException rather than the missing-view error.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.switchView;
      SwitchCompat switchView = rootView.findViewById(id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      CloudTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new LayoutVoiceItemBinding((ConstraintLayout) rootView, btnPlay, ivRecord, layout,
          switchView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
