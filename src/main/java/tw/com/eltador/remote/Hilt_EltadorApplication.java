/*
 * Base for EltadorApplication that builds the app-wide dependency component lazily and injects the
 * application at startup. The ComponentSupplier builds the singleton component,
 * ApplicationComponentManager holds it, and generatedComponent hands it out, so the first call in
 * onCreate triggers its creation.
 */
package tw.com.eltador.remote;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_EltadorApplication extends Application implements GeneratedComponentManager<Object> {
  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(
          new ComponentSupplier() {
            @Override
            public Object get() {
              DaggerEltadorApplication_HiltComponents_SingletonC.Builder builder =
                  DaggerEltadorApplication_HiltComponents_SingletonC.builder();
                // The context module is seeded with this instance, so bindings that ask for the
                // application context receive this object.
                builder.applicationContextModule(new ApplicationContextModule(Hilt_EltadorApplication.this));

                return builder.build();
            }
          });

  public final ApplicationComponentManager getComponentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before super.onCreate, so a subclass onCreate that calls super first finds
    // its injected fields already set.
    EltadorApplication_GeneratedInjector injector = ((EltadorApplication_GeneratedInjector) generatedComponent());
      UnsafeCasts.unsafeCast(this);
      injector.injectEltadorApplication((EltadorApplication) this);

    super.onCreate();
  }
}
