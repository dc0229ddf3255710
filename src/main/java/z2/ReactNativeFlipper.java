package z2;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/** The debug-tools hook that MainApplication calls once SoLoader is ready. */
public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // Developer support is off in this build (getUseDeveloperSupport returns false), and such a
    // build attaches no debug tools.
  }
}
