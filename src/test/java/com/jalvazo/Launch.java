package com.jalvazo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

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
  public void start() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("Application: " + app.getClass().getName());
    AndroidLocationHelper location = null;
    for (ReactPackage reactPackage :
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getPackages()) {
      try {
        for (NativeModule module : reactPackage.createNativeModules(new ReactApplicationContext(app))) {
          System.out.println("Native module: " + module.getName() + " (" + reactPackage.getClass().getName() + ")");
          if (module instanceof AndroidLocationHelper) {
            location = (AndroidLocationHelper) module;
          }
        }
      } catch (RuntimeException turboPackage) {
        System.out.println("Package without eager modules: " + reactPackage.getClass().getName());
      }
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("Main component: " + activity.getMainComponentName());
    System.out.println("MainActivity resumed: " + activity.getLifecycle().getCurrentState());
    print(activity.getWindow().getDecorView(), "");

    // The module's progress goes to logcat (and to JavaScript, which can't run here).
    ShadowLog.stream = System.out;
    // The JavaScript's calls, on a device where the user granted location and GPS has a fix.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.37);
    fix.setLongitude(4.89);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    location.getLastLocation(printing("getLastLocation"));
    location.getCachedLocation(printing("getCachedLocation while it runs"));
    location.getLastLocation(printing("getLastLocation while it runs"));
    settle();
    location.getCachedLocation(printing("getCachedLocation"));
    location.isCacheValid(printing("isCacheValid"));
    location.isGPSEnabled(printing("isGPSEnabled"));
    location.openLocationSettings();
    System.out.println("openLocationSettings started: " + shadowOf(app).getNextStartedActivity().toUri(0));
    location.openAppLocationSettings();
    System.out.println("openAppLocationSettings started: " + shadowOf(app).getNextStartedActivity().toUri(0));
    location.forceLocationUpdate(printing("forceLocationUpdate"));
    settle();
    location.clearLocationCache(printing("clearLocationCache"));
    location.getLastLocation(printing("getLastLocation before teardown"));
    location.invalidate();
    System.out.println("onCatalystInstanceDestroy: the running request ended");
  }

  /** A promise as the JavaScript gets it, printing how it settles. */
  private static Promise printing(String call) {
    return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, method, args) -> {
          System.out.println(call + " -> " + method.getName() + " " + Arrays.toString(args));
          return null;
        });
  }

  /** Runs the main looper a while: Play services answers from a thread of its own. */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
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
