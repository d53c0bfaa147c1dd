/*
 * Builds the dependency-injection component tree that the app's Hilt entry points ask for. A
 * singleton component, made through Builder from the application context module, hands out
 * activity-retained components. Those hand out one activity component per activity, and each
 * activity component hands out one fragment component per fragment. The inner classes reach the
 * outer component's context(), so every view-model factory in the tree is built with the
 * application context. Most inject methods leave their target untouched; only the device-list and
 * language-pack fragments receive a freshly built controller.
 */
package tw.com.eltador.remote;

import android.app.Activity;
import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProvider;

import java.util.Collections;
import java.util.Set;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.hilt.internal.GeneratedComponent;
import tw.com.eltador.remote.epoxy.LanguagePackController;
import tw.com.eltador.remote.views.EltadorOptionsFragment;
import tw.com.eltador.remote.views.EltadorOptionsFragmentInjector;
import tw.com.eltador.remote.epoxy.LocalDeviceController;
import tw.com.eltador.remote.views.about.AboutFragment;
import tw.com.eltador.remote.views.about.AboutFragmentInjector;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity;
import tw.com.eltador.remote.views.adddevice.AddDeviceActivityInjector;
import tw.com.eltador.remote.views.adddevice.ChooseFragment;
import tw.com.eltador.remote.views.adddevice.ChooseFragmentInjector;
import tw.com.eltador.remote.views.adddevice.DeviceListFragment;
import tw.com.eltador.remote.views.adddevice.DeviceListFragmentInjector;
import tw.com.eltador.remote.views.adddevice.PairedDeviceFragment;
import tw.com.eltador.remote.views.adddevice.PairedDeviceFragmentInjector;
import tw.com.eltador.remote.views.adddevice.RenameDeviceFragment;
import tw.com.eltador.remote.views.adddevice.RenameDeviceFragmentInjector;
import tw.com.eltador.remote.views.dialog.HBProgressDialog;
import tw.com.eltador.remote.views.dialog.HBProgressDialogComponent;
import tw.com.eltador.remote.views.dialog.PlayerProgressDialog;
import tw.com.eltador.remote.views.dialog.PlayerProgressDialogComponent;
import tw.com.eltador.remote.views.dialog.UpdateModeDialog;
import tw.com.eltador.remote.views.dialog.UpdateModeDialogComponent;
import tw.com.eltador.remote.views.langpack.LanguagePackListFragment;
import tw.com.eltador.remote.views.langpack.LanguagePackListFragmentComponent;
import tw.com.eltador.remote.views.options.SettingsFragment;
import tw.com.eltador.remote.views.options.SettingsFragmentComponent;
import tw.com.eltador.remote.views.remote.RemoteActivity;
import tw.com.eltador.remote.views.voice.VoiceListFragment;
import tw.com.eltador.remote.views.voice.VoiceListFragmentComponent;
import tw.com.eltador.remote.views.remote.RemoteActivityComponent;

/**
 * The component tree that Hilt's processor would generate beside the Hilt_* classes, written by hand
 * because that processor also writes the Hilt_* classes, which the sources already hold: the
 * application (singleton) component, the activity-retained component, the activity component and
 * the fragment component, with the entry points the Hilt runtime looks up, the view-model factory
 * it binds, and the injectors the Hilt_* classes cast to.
 */
public final class DaggerEltadorApplication_HiltComponents_SingletonC
    implements GeneratedComponent, EltadorApplication_GeneratedInjector,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {

  /**
   * Kept for the life of the singleton component; context() reads the application Context from it
   * on every call.
   */
  private final ApplicationContextModule applicationContextModule;

  /**
   * Private, so Builder and its null check are the only way to make this component.
   */
  private DaggerEltadorApplication_HiltComponents_SingletonC(ApplicationContextModule applicationContextModule) {
    this.applicationContextModule = applicationContextModule;
  }

  /**
   * applicationContextModule(...) must be called before build(), which throws otherwise.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Injects nothing: the application has no fields filled from here.
   */
  @Override
  public void injectEltadorApplication(EltadorApplication application) {
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // ActivityRetainedC::new stands in for the builder's single method, so each build() makes a
    // fresh ActivityRetainedC bound to this singleton component.
    return ActivityRetainedC::new;
  }

  /**
   * Collects the one required module; calling applicationContextModule(...) again replaces the
   * earlier value.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = applicationContextModule;
      return this;
    }

    public DaggerEltadorApplication_HiltComponents_SingletonC build() {
      // Failing here, rather than at the first use of context(), means a component without a
      // context never exists.
      if (applicationContextModule == null) {
        throw new IllegalStateException("ApplicationContextModule must be set");
      }
      return new DaggerEltadorApplication_HiltComponents_SingletonC(applicationContextModule);
    }
  }

  /** Lives as long as an activity's view models. */
  private final class ActivityRetainedC implements ActivityRetainedComponent, GeneratedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    /**
     * Created once per retained component and returned unchanged by getActivityRetainedLifecycle,
     * so every caller of that component shares it.
     */
    private final ActivityRetainedLifecycle lifecycle = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call gives a fresh builder. activity(...) must run before build(), or ActivityC holds
      // null and getActivityViewModelFactory fails at getIntent.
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
  private final class ActivityC implements ActivityComponent, GeneratedComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      SplashActivity_GeneratedInjector,
      SettingsActivity_GeneratedInjector,
      EltadorManualActivity_GeneratedInjector,
      AddDeviceActivityInjector,
      RemoteActivityComponent {
    /**
     * The activity this component serves; its intent extras seed the view-model factory.
     */
    private final Activity activity;

    ActivityC(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Set<ViewModelProvider.Factory> getActivityViewModelFactory() {
      // Requires the activity to be a ComponentActivity; any other Activity throws
      // ClassCastException here.
      ComponentActivity owner = (ComponentActivity) activity;
      // Builds a new AppViewModelFactory on each call, with the application context, the activity
      // as owner and its intent extras as defaults; those extras are null when the intent carries
      // none.
      return Collections.singleton(new AppViewModelFactory(context(), owner, activity.getIntent().getExtras()));
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Same rule as the activity builder: fragment(...) must run before build().
      return new FragmentComponentBuilder() {
        private Fragment fragment;

        @Override
        public FragmentComponentBuilder fragment(Fragment fragment) {
          this.fragment = fragment;
          return this;
        }

        @Override
        public FragmentComponent build() {
          return new FragmentC(fragment);
        }
      };
    }

    /**
     * The five activity inject methods leave their activities as they are.
     */
    @Override
    public void injectSettingsActivity(SettingsActivity activity) {
    }

    @Override
    public void injectRemoteActivity(RemoteActivity activity) {
    }

    @Override
    public void injectSplashActivity(SplashActivity activity) {
    }

    @Override
    public void injectAddDeviceActivity(AddDeviceActivity activity) {
    }

    @Override
    public void injectEltadorManualActivity(EltadorManualActivity activity) {
    }
  }

  /** One per fragment instance. */
  private final class FragmentC implements FragmentComponent, GeneratedComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      DeviceListFragmentInjector,
      ChooseFragmentInjector,
      PairedDeviceFragmentInjector,
      RenameDeviceFragmentInjector,
      AboutFragmentInjector,
      SettingsFragmentComponent,
      HBProgressDialogComponent,
      UpdateModeDialogComponent,
      LanguagePackListFragmentComponent,
      PlayerProgressDialogComponent,
      VoiceListFragmentComponent,
      EltadorOptionsFragmentInjector {
    /**
     * The fragment this component serves; its arguments seed the view-model factory.
     */
    private final Fragment fragment;

    FragmentC(Fragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public Set<ViewModelProvider.Factory> getFragmentViewModelFactory() {
      // Like the activity version, but keyed on the fragment. View models made with this factory
      // see the fragment's arguments, which are null if none were set.
      return Collections.singleton(new AppViewModelFactory(context(), fragment, fragment.getArguments()));
    }

    @Override
    public void injectDeviceListFragment(DeviceListFragment fragment) {
      // A new controller on each injection, so two DeviceListFragment instances never share one.
      fragment.localDeviceController = new LocalDeviceController();
    }

    /**
     * The empty inject methods in this class leave those fragments and dialogs unchanged.
     */
    @Override
    public void injectChooseFragment(ChooseFragment fragment) {
    }

    @Override
    public void injectPairedDeviceFragment(PairedDeviceFragment fragment) {
    }

    @Override
    public void injectRenameDeviceFragment(RenameDeviceFragment fragment) {
    }

    @Override
    public void injectAboutFragment(AboutFragment fragment) {
    }

    @Override
    public void injectSettingsFragment(SettingsFragment fragment) {
    }

    @Override
    public void injectHBProgressDialog(HBProgressDialog dialog) {
    }

    @Override
    public void injectUpdateModeDialog(UpdateModeDialog dialog) {
    }

    @Override
    public void injectLanguagePackListFragment(LanguagePackListFragment fragment) {
      // Same rule as the device list: each LanguagePackListFragment gets its own
      // LanguagePackController.
      fragment.controller = new LanguagePackController();
    }

    @Override
    public void injectPlayerProgressDialog(PlayerProgressDialog dialog) {
    }

    @Override
    public void injectVoiceListFragment(VoiceListFragment fragment) {
    }

    @Override
    public void injectEltadorOptionsFragment(EltadorOptionsFragment fragment) {
    }
  }

  /**
   * Goes through the module's provider on every call rather than caching the Context.
   */
  private Context context() {
    return ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule);
  }
}
