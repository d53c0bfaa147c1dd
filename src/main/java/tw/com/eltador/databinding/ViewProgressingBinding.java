/*
 * Binds the progress view layout, whose LinearLayoutCompat root must hold a ProgressBar and an
 * AppCompatTextView. inflate builds it detached, attaches it to the parent on request, and calls
 * bind. bind checks progressBar and then tvProgress, and either builds the binding or throws,
 * naming the first absent ID. Only the root is exposed, through getRoot.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

@SuppressWarnings("all")
public final class ViewProgressingBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  private ViewProgressingBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ProgressBar progressBar, @NonNull AppCompatTextView tvProgress) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewProgressingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewProgressingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent supply layout params; addView
    // then attaches only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_progressing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewProgressingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
      if (progressBar == null) {
        id = R.id.progressBar;
        break missingId;
      }

      AppCompatTextView tvProgress = rootView.findViewById(R.id.tvProgress);
      if (tvProgress == null) {
        id = R.id.tvProgress;
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayoutCompat; any other root type ends
      // in ClassCastException.
      return new ViewProgressingBinding((LinearLayoutCompat) rootView, progressBar, tvProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
