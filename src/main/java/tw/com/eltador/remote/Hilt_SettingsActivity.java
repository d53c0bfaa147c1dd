/*
 * Base for SettingsActivity that supplies Hilt injection and ViewModel factories.
 * getActivityComponent lazily creates a single ActivityComponentManager, and generatedComponent
 * asks it for the component. injectActivity then casts that component to the settings injector and
 * fills the activity's fields, which onCreate does before handing over to BaseActivity.
 */
package tw.com.eltador.remote;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_SettingsActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  /**
   * Double-checked creation: the unlocked null check is the fast path, and the repeat check inside
   * the lock keeps two racing threads from building two managers.
   */
  public final ActivityComponentManager getActivityComponent() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createActivityComponent();
        }
      }
    }
    return componentManager;
  }

  protected ActivityComponentManager createActivityComponent() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return getActivityComponent().generatedComponent();
  }
  protected void injectActivity() {
    SettingsActivity_GeneratedInjector injector = ((SettingsActivity_GeneratedInjector) generatedComponent());
      UnsafeCasts.unsafeCast(this);
      injector.injectSettingsActivity((SettingsActivity) this);

  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Injection comes first so BaseActivity's onCreate and later code see injected fields set.
    injectActivity();
    super.onCreate(savedInstanceState);
  }

  @Override
  @NonNull
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // The Hilt-provided activity factory wins; the superclass factory is the fallback when none is
    // returned.
    ViewModelProvider.Factory result = DefaultViewModelFactories.getActivityFactory(this);
    if (result != null) {
      return result;
    }
    return super.getDefaultViewModelProviderFactory();
  }
}
