/*
 * Inflates or binds activity_webview, a RelativeLayout root that must contain a progress bar,
 * toolbar, CloudTextView title and WebView. inflate hands the new tree to bind. bind checks those
 * ids in that order and throws a NullPointerException naming the first absent one. Otherwise it
 * returns a binding exposing the root.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivityWebviewBinding implements ViewBinding {
 
  private final RelativeLayout rootView;

  private ActivityWebviewBinding(RelativeLayout rootView, ProgressBar progressBar, Toolbar toolbar,
      CloudTextView tvTitle, WebView webView) {
    this.rootView = rootView;
  }

 
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

 
  public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
    // No parent means the root's layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

 
  public static ActivityWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // When attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityWebviewBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // The progress bar is checked first, so it is the one reported whenever it is missing,
      // regardless of the other views.
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      CloudTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webView;
      // The result is cast to android.webkit.WebView, so a view of another class at this id throws
      // ClassCastException.
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // Requires the root element to be a RelativeLayout.
      return new ActivityWebviewBinding((RelativeLayout) rootView, progressBar, toolbar, tvTitle,
          webView);
    }
    // For example, if only the WebView is absent, the first three lookups pass and the webView id
    // is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
