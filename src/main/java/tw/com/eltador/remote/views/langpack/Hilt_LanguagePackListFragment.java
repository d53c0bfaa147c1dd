/*
 * Gives a view-binding fragment base Hilt injection. Either onAttach overload wraps the host
 * context once and injects the fragment through a component taken from a lazily built
 * FragmentComponentManager. The stored wrapper doubles as the injected flag and is what getContext
 * returns, and layout inflaters are wrapped the same way. View models come from Hilt's fragment
 * factory when it supplies one.
 */
package tw.com.eltador.remote.views.langpack;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;


public abstract class Hilt_LanguagePackListFragment<VB extends androidx.viewbinding.ViewBinding> extends BindingFragment<VB>
    implements GeneratedComponentManager<Object> {
  /**
   * Null until the first attach, so getContext returns null before that point.
   */
  private ContextWrapper contextWrapper;
  private volatile FragmentComponentManager componentManager;
  private final Object componentManagerLock = new Object();

  /** Sets the context if needed, and injects the fragment if needed. */
  private void injectIfNeeded() {
    // Attaching reaches this from both overloads, since the base onAttach(Context) calls
    // onAttach(Activity); the non-null wrapper makes the second call a no-op.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      inject();
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public Context getContext() {
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory noneFactory = DefaultViewModelFactories.getFragmentFactory(this);
    // When Hilt's lookup returns null, the base class's factory is used instead.
    return noneFactory != null ? noneFactory : super.getDefaultViewModelProviderFactory();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    injectIfNeeded();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrapper = contextWrapper;
    // Re-attaching is allowed only to the activity the stored wrapper already belongs to; any
    // other activity fails this check rather than keeping objects injected for the old one.
    Preconditions.checkState(
        wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! "
            + "Hilt Fragments should not be retained.");
    injectIfNeeded();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    return LayoutInflater.from(
        FragmentComponentManager.createContextWrapper(super.onGetLayoutInflater(savedInstanceState), this));
  }

  /** Returns the component manager of this fragment, creating it on first use. */
  public final FragmentComponentManager componentManager() {
    // Double-checked locking so that the component manager is created only once.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  /** Injects this instance through the generated component. */
  protected void inject() {
    // The cast depends on generatedComponent() returning the component that was built for this fragment type.
    LanguagePackListFragmentComponent component = (LanguagePackListFragmentComponent) generatedComponent();
    UnsafeCasts.unsafeCast(this);
    // The unchecked cast assumes this instance really is a LanguagePackListFragment, whose members
    // the component then fills in.
    component.injectLanguagePackListFragment(UnsafeCasts.<LanguagePackListFragment>unsafeCast(this));
  }
}
