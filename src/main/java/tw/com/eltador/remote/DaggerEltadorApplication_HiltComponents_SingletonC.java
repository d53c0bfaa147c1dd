package tw.com.eltador.remote;

import android.app.Activity;

import androidx.lifecycle.ViewModelProvider;

import java.util.Collections;
import java.util.Set;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivityInjector;

/**
 * The component tree that Hilt's processor would generate beside the Hilt_* classes, written by hand
 * because that processor also writes the Hilt_* classes, which the sources already hold: the
 * application (singleton) component, the activity-retained component and the activity component,
 * with the entry points the Hilt runtime looks up and the injectors the Hilt_* classes cast to.
 */
public final class DaggerEltadorApplication_HiltComponents_SingletonC
    implements EltadorApplication_GeneratedInjector,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

  private final ApplicationContextModule applicationContextModule;

  private DaggerEltadorApplication_HiltComponents_SingletonC(ApplicationContextModule applicationContextModule) {
    this.applicationContextModule = applicationContextModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void injectEltadorApplication(EltadorApplication application) {
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return ActivityRetainedC::new;
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = applicationContextModule;
      return this;
    }

    public DaggerEltadorApplication_HiltComponents_SingletonC build() {
      if (applicationContextModule == null) {
        throw new IllegalStateException("ApplicationContextModule must be set");
      }
      return new DaggerEltadorApplication_HiltComponents_SingletonC(applicationContextModule);
    }
  }

  /** Lives as long as an activity's view models. */
  private final class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    private final ActivityRetainedLifecycle lifecycle = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityComponentBuilder() {
        private Activity activity;

        @Override
        public ActivityComponentBuilder activity(Activity activity) {
          this.activity = activity;
          return this;
        }

        @Override
        public ActivityComponent build() {
          return new ActivityC(activity);
        }
      };
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycle;
    }
  }

  /** One per activity instance. */
  private final class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      SplashActivity_GeneratedInjector,
      AddDeviceActivityInjector {
    private final Activity activity;

    ActivityC(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Set<ViewModelProvider.Factory> getActivityViewModelFactory() {
      return Collections.emptySet();
    }

    @Override
    public void injectSplashActivity(SplashActivity activity) {
    }

    @Override
    public void injectAddDeviceActivity(AddDeviceActivity activity) {
    }
  }
}
