/*
 * Base for SplashActivity that injects it from an activity component and supplies its default
 * ViewModel factory. The component manager is built once, on the first call to
 * getActivityComponent. generatedComponent goes through that manager, and onCreate injects the
 * activity from it before calling BaseActivity's onCreate.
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

public abstract class Hilt_SplashActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  /**
   * Read without the lock on the fast path; volatile makes a manager published under componentLock
   * visible fully built to other threads.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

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
    SplashActivity_GeneratedInjector injector = ((SplashActivity_GeneratedInjector) generatedComponent());
      UnsafeCasts.unsafeCast(this);
      injector.injectSplashActivity((SplashActivity) this);

  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, so fields are injected before BaseActivity's setup uses them.
    injectActivity();
    super.onCreate(savedInstanceState);
  }

  @Override
  @NonNull
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // A null result from Hilt drops through to the inherited default factory.
    ViewModelProvider.Factory result = DefaultViewModelFactories.getActivityFactory(this);
    if (result != null) {
      return result;
    }
    return super.getDefaultViewModelProviderFactory();
  }
}
