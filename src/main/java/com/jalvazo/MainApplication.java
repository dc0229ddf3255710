package com.jalvazo;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.defaults.c_2;
import com.facebook.react.h_2;
import com.facebook.react.v_2;
import com.facebook.react.w_2;
import com.facebook.soloader.SoLoader;

import java.util.List;

import z2.i_2;
import z2.j_2;

public class MainApplication extends Application implements ReactApplication {

  private final v_2 reactNativeHost =
    new c_2(this) {
      @Override
      public boolean p() {
        return false;
      }

      @Override
      protected List<w_2> j() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<w_2> packages = new h_2(this).a();
         // The list returned by h_2 is extended in place, so it must accept add.
         packages.add(new i_2());
        return packages;
      }

      @Override
      protected String g() {
        return "index";
      }

      @Override
      protected boolean r() {
        return false;
      }
    };

  @Override
  public v_2 getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs after super.onCreate and before j_2.a, so native libraries can be loaded by the call
    // that follows.
    SoLoader.l(this, /* native exopackage */ false);
    // Load the native entry point for this app.
    j_2.a(this, getReactNativeHost().k());
  }
}
