package com.jalvazo;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

import z2.AndroidLocationHelperPackage;
import z2.ReactNativeFlipper;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost =
    new DefaultReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
         // The list returned by PackageList is extended in place, so it must accept add.
         packages.add(new AndroidLocationHelperPackage());
        return packages;
      }

      @Override
      protected String getJSMainModuleName() {
        return "index";
      }

      @Override
      protected boolean isNewArchEnabled() {
        return false;
      }
    };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs after super.onCreate and before ReactNativeFlipper.initializeFlipper, so native
    // libraries can be loaded by the call that follows.
    SoLoader.init(this, /* native exopackage */ false);
    // Load the native entry point for this app.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
