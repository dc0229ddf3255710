package com.jalvazo;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.ReactActivityDelegate;

import fi.d_2;

public class MainActivity extends ReactActivity {
  @Override
  protected String getMainComponentName() {
    return "jalvazo";
  }

  /**
   * Returns the {@link ReactActivityDelegate} for this activity, with the Fabric and
   * concurrent React flags taken from the new architecture entry point.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Passes the same string getMainComponentName() returns, so the two stay in step when it changes.
    return new com.facebook.react.defaults.DefaultReactActivityDelegate(
      this,
      getMainComponentName(),
      DefaultNewArchitectureEntryPoint.getFabricEnabled(),
      DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled()
    );
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, ahead of ReactActivity's own setup.
    d_2.f(this);
    super.onCreate(savedInstanceState);
  }
}
