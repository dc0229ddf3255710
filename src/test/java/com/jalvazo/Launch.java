package com.jalvazo;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric does what Android does when the launcher icon is tapped, and this prints
 * what started. Run with `mvn test -Dtest=Launch`; plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @BeforeClass
  public static void noNativeLibraries() {
    // Android's native libraries can't load on the JVM; SoLoader's test mode skips them.
    SoLoader.setInTestMode();
  }

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("Application: " + app.getClass().getName());
    for (ReactPackage reactPackage :
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getPackages()) {
      try {
        for (NativeModule module : reactPackage.createNativeModules(new ReactApplicationContext(app))) {
          System.out.println("Native module: " + module.getName() + " (" + reactPackage.getClass().getName() + ")");
        }
      } catch (RuntimeException turboPackage) {
        System.out.println("Package without eager modules: " + reactPackage.getClass().getName());
      }
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("Main component: " + activity.getMainComponentName());
    System.out.println("MainActivity resumed: " + activity.getLifecycle().getCurrentState());
    print(activity.getWindow().getDecorView(), "");
  }

  private static void print(View view, String indent) {
    System.out.println(indent + view.getClass().getName());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
