package com.jalvazo;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.o_2;

import fi.d_2;

public class MainActivity extends ReactActivity {
  @Override
  protected String o0() {
    return "jalvazo";
  }

  /**
   * Returns the {@link o_2} for this activity, with the Fabric and
   * concurrent React flags taken from the new architecture entry point.
   */
  @Override
  protected o_2 n0() {
    // Passes the same string o0() returns, so the two stay in step when it changes.
    return new com.facebook.react.defaults.b_2(
      this,
      o0(),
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
