/*
 * Robolectric tests that reach AndroidLocationHelper the way React does, by searching the
 * application's React host packages for the module named AndroidLocationHelper, and then drive its
 * promise methods with proxy promises. A new context and module are built before each test.
 * Shadowed fixes, permissions and providers set the device state, and settle or idleFor run the
 * main looper so that asynchronous work can finish. Recorder counts settlements, so tests can
 * check that a promise resolved or rejected exactly once.
 */
package com.jalvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 3 to 12, called as the JavaScript calls them, on the module that the app's own packages
 * give. Google Play services is not on this host, so its tasks fail and the LocationManager step
 * answers from the fixes set here.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLocationHelperTest {
  /**
   * These are reassigned in setUp before every test, so each test drives a newly made module.
   */
  private Application app;
  private ReactApplicationContext context;
  private LocationManager locationManager;
  private AndroidLocationHelper module;

  @BeforeClass
  public static void noNativeLibraries() {
    // This runs once before the class's tests, so the React classes built here skip loading native
    // libraries, which a JVM test host cannot load.
    SoLoader.setInTestMode();
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // The context has no React instance attached; only progressReachesJsAndLogcat attaches a fake
    // one so it can observe events.
    context = new ReactApplicationContext(app);
    module = module(context);
  }

  /** The location module, as the host's packages hand it to React. */
  static AndroidLocationHelper module(ReactApplicationContext context) {
    // The packages come from the application's own host, so the search fails if the app's package
    // wiring stops handing over the module, and not only if the module itself breaks.
    for (ReactPackage reactPackage :
        ((ReactApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager().getPackages()) {
      try {
        // The catch below lets the search move on to later packages instead of aborting.
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          if (module.getName().equals("AndroidLocationHelper")) {
            return (AndroidLocationHelper) module;
          }
        }
      } catch (RuntimeException turboPackage) {
        // React's own TurboReactPackages make no modules this way.
      }
    }
    // Reached only when no package yields a module by that name.
    throw new AssertionError("no AndroidLocationHelper in the host's packages");
  }

  /** Records how a promise settled: the resolved value, or the code it was rejected with. */
  private static final class Recorder {
    Object value;
    String code;
    /**
     * Counts every call on the promise, so a count of 1 shows a single settlement. Resolve stores
     * its first argument in value; any other method, such as a reject variant, stores its first
     * argument as text in code.
     */
    int settled;

    Promise promise() {
      return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
          (proxy, method, args) -> {
            settled++;
            if (method.getName().equals("resolve")) {
              value = args[0];
            } else {
              code = String.valueOf(args[0]);
            }
            return null;
          });
    }
  }

  /** Runs the main looper until the promise settles: Play services fails on a thread of its own. */
  private static Recorder settle(Recorder recorder) throws InterruptedException {
    // Runs up to 500 rounds of queued main-looper tasks, each followed by a 10 ms sleep, which
    // caps the real waiting at about 5 seconds. This lets work on another thread post its result
    // back, and the loop stops as soon as the promise has settled once.
    for (int i = 0; i < 500 && recorder.settled == 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return recorder;
  }

  /**
   * Calls the module and waits for the promise to settle, unlike call, which returns at once.
   */
  private Recorder getLastLocation() throws InterruptedException {
    Recorder recorder = new Recorder();
    module.getLastLocation(recorder.promise());
    return settle(recorder);
  }

  /**
   * Returns right after the method is called, so only settlements made synchronously are recorded.
   */
  private Recorder call(java.util.function.Consumer<Promise> method) {
    Recorder recorder = new Recorder();
    method.accept(recorder.promise());
    return recorder;
  }

  /**
   * Sets the provider's last known fix with a timestamp ageMillis before now; for example,
   * ageMillis 301_000 dates the fix 301 seconds ago.
   */
  private void fix(String provider, double lat, double lng, long ageMillis) {
    Location location = new Location(provider);
    location.setLatitude(lat);
    location.setLongitude(lng);
    location.setTime(System.currentTimeMillis() - ageMillis);
    shadowOf(locationManager).setLastKnownLocation(provider, location);
  }

  private void grant() {
    // Tests that skip this run without the fine location permission.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * Advances the main looper's clock by 13 seconds without real waiting, running the delayed
   * main-thread tasks due in that span, and returns whatever has settled by then.
   */
  private Recorder timeOut() {
    Recorder recorder = new Recorder();
    module.getLastLocation(recorder.promise());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    return recorder;
  }

  @Test
  public void freshGpsFixResolvesAndIsCached() throws InterruptedException {
    grant();
    fix(LocationManager.GPS_PROVIDER, 12.5, -3.25, 1000);
    Recorder recorder = getLastLocation();
    // The resolved value is the text latitude, comma, longitude.
    assertEquals("12.5,-3.25", recorder.value);
    assertEquals(1, recorder.settled);
    // The same value is then readable from the cache without a new request.
    assertEquals("12.5,-3.25", call(module::getCachedLocation).value);
  }

  @Test
  public void withoutPermissionRejectsPermissionDenied() throws InterruptedException {
    fix(LocationManager.GPS_PROVIDER, 12.5, -3.25, 1000);
    // There is no grant() here, so the call is expected to reject with the permission code.
    assertEquals("PERMISSION_DENIED", getLastLocation().code);
  }

  @Test
  public void secondCallWhileOneRunsIsRejectedAndOneAfterItSettlesIsTaken() throws InterruptedException {
    grant();
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 1000);
    Recorder first = new Recorder();
    module.getLastLocation(first.promise());
    // The cache read made while the first request runs is left unchecked; the next line expects a
    // second getLastLocation to be turned away as in progress.
    call(module::getCachedLocation);
    assertEquals("REQUEST_IN_PROGRESS", call(module::getLastLocation).code);
    // Once the first request settles, a new request is accepted again.
    assertEquals("1.5,2.5", settle(first).value);
    assertEquals("1.5,2.5", getLastLocation().value);
  }

  @Test
  public void gpsFixOlderThanFiveMinutesIsPassedOverForAFreshNetworkFix() throws InterruptedException {
    grant();
    // The GPS fix is aged 301 seconds, just over the five minutes (300 seconds) in the test name,
    // while the network fix at 240 seconds is under it, so the expected answer is the network fix.
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 301_000);
    fix(LocationManager.NETWORK_PROVIDER, 3.5, 4.5, 240_000);
    assertEquals("3.5,4.5", getLastLocation().value);
  }

  @Test
  public void timeoutSettlesFromTheCacheOrRejectsNoCache() throws InterruptedException {
    grant();
    // With a fix 600 seconds old and an empty cache, the rejection expected after the idle is
    // NO_CACHE.
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 600_000);
    Recorder empty = timeOut();
    assertEquals("NO_CACHE", empty.code);

    fix(LocationManager.GPS_PROVIDER, 5.5, 6.5, 0);
    getLastLocation();
    // The cache now holds 5.5,6.5 and the live GPS fix is made stale, so the timeout is expected
    // to answer from the cache and settle exactly once.
    fix(LocationManager.GPS_PROVIDER, 7.5, 8.5, 600_000);
    Recorder cached = timeOut();
    assertEquals("5.5,6.5", cached.value);
    assertEquals(1, cached.settled);
  }

  @Test
  public void cacheIsReadJudgedAndCleared() throws InterruptedException {
    // Before any request the cache is empty: reading it rejects NO_CACHE and the validity check
    // resolves false.
    assertEquals("NO_CACHE", call(module::getCachedLocation).code);
    assertEquals(false, call(module::isCacheValid).value);

    grant();
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 0);
    getLastLocation();
    assertEquals("1.5,2.5", call(module::getCachedLocation).value);
    assertEquals(true, call(module::isCacheValid).value);
    // The module's clock is the wall clock: age the cache by moving its write time back 5 min.
    app.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit()
        .putLong("location_timestamp", System.currentTimeMillis() - 300_000).apply();
    // A cache five minutes old is expected to count as invalid, yet the next read still returns
    // the stored value.
    assertEquals(false, call(module::isCacheValid).value);
    assertEquals("1.5,2.5", call(module::getCachedLocation).value);

    // Clearing resolves true and leaves later reads with NO_CACHE.
    assertEquals(true, call(module::clearLocationCache).value);
    assertEquals("NO_CACHE", call(module::getCachedLocation).code);
  }

  @Test
  public void locationIsOnWhenEitherProviderIs() {
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // GPS off with network on is expected to count as location enabled; with both off it is not.
    assertEquals(true, call(module::isGPSEnabled).value);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals(false, call(module::isGPSEnabled).value);
  }

  @Test
  public void settingsScreensStartInANewTask() {
    module.openLocationSettings();
    Intent location = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
    // The bitwise test is nonzero only when FLAG_ACTIVITY_NEW_TASK is set, which Android requires
    // for starting an activity from a context that is not an activity.
    assertNotEquals(0, location.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

    module.openAppLocationSettings();
    Intent details = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    // The details screen targets this app through a package: URI naming its package.
    assertEquals("package:com.jalvazo", details.getDataString());
    assertNotEquals(0, details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void forceLocationUpdateClearsTheCacheFirst() throws InterruptedException {
    grant();
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 0);
    getLastLocation();
    // The cached value is fresh but the live fix is made stale. forceLocationUpdate rejecting
    // NO_CACHE after the 13-second idle therefore shows that the cache was emptied before the
    // request ran.
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 600_000);
    Recorder recorder = new Recorder();
    module.forceLocationUpdate(recorder.promise());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    assertEquals("NO_CACHE", recorder.code);
  }

  @Test
  public void teardownEndsTheRunningRequest() throws InterruptedException {
    grant();
    // The promise is thrown away. invalidate is expected to end this request, so that the later
    // getLastLocation is taken instead of being turned away as in progress.
    module.getLastLocation(new Recorder().promise());
    module.invalidate();
    fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 0);
    assertEquals("1.5,2.5", getLastLocation().value);
  }

  @Test
  public void progressReachesJsAndLogcat() {
    List<String> events = new ArrayList<>();
    // A proxy React instance records the emitted events, so the test can see what the module sends
    // to JavaScript.
    context.initializeWithInstance((CatalystInstance) fake(CatalystInstance.class, events));
    module.getLastLocation(new Recorder().promise());
    // Without grant(), the permission failure is expected both as a LocationError event and as a
    // log line under the module's tag.
    assertTrue(events.contains("LocationError: ❌ Location permission not granted"));
    assertTrue(ShadowLog.getLogsForTag("AndroidLocationHelper").stream()
        .anyMatch(log -> log.msg.equals("❌ Location permission not granted")));
  }

  /** A React instance that records what is emitted to JavaScript and answers nothing else. */
  private static Object fake(Class<?> type, List<String> events) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // Only emit calls are recorded, as the event name, a colon and the payload.
      if (method.getName().equals("emit")) {
        events.add(args[0] + ": " + args[1]);
      }
      // getJSModule answers with a proxy of the requested class, so chained calls such as fetching
      // a module and then calling emit reach this handler. Other methods get a proxy when they
      // return an interface, and null otherwise.
      Class<?> returned = method.getName().equals("getJSModule") ? (Class<?>) args[0] : method.getReturnType();
      return returned.isInterface() ? fake(returned, events) : null;
    });
  }
}
