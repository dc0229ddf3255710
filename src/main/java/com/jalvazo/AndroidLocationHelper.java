/*
 * Gives JavaScript a promise-based way to get the device location as a "lat,lng" string, with a
 * fallback chain and a cached last fix in SharedPreferences. getLastLocation checks a busy flag
 * and permission, then starts a settings check that only logs. It arms a 12-second timeout that
 * answers from the cache, and walks fused last location (under 2 minutes old), getCurrentLocation,
 * requestLocationUpdates and LocationManager last-known fixes (under 5 minutes old). A shared
 * one-element boolean array lets the first successful step, or the timeout, settle the promise and
 * stop the rest. Progress and failures are sent to JavaScript as "LocationLog" and "LocationError"
 * events.
 */
package com.jalvazo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

import com.google.android.gms.tasks.Task;

/**
 * 📍 AndroidLocationHelper
 *
 * - ✅ Multiple fallback methods (getLastLocation → getCurrentLocation → requestUpdates → LocationManager)
 * - ✅ Timeout handling with cleanup and cache fallback
 * - ✅ Location cache with timestamp
 */
public class AndroidLocationHelper extends ReactContextBaseJavaModule {

    /**
     * Also returned by getName, so JavaScript finds this module under this exact string.
     */
    private static final String TAG = "AndroidLocationHelper";
    /**
     * Preferences file that holds the cached fix. Latitude and longitude are stored as strings,
     * and the timestamp as epoch milliseconds taken at save time.
     */
    private static final String PREFS_NAME = "AppCache";
    private static final String LAT_KEY = "latitude";
    private static final String LON_KEY = "longitude";
    private static final String TIMESTAMP_KEY = "location_timestamp";

    /**
     * All fused calls go through this client: last location, current location, update registration
     * and removal.
     */
    private final FusedLocationProviderClient fusedLocationClient;
    private final SettingsClient settingsClient;
    private final SharedPreferences sharedPreferences;
    /**
     * Main-thread handler created here; getLastLocation creates its own handler for each timeout.
     */
    private final Handler mainHandler;

    // State management untuk prevent multiple concurrent requests
    private boolean isRequestInProgress = false;
    /**
     * Non-null only while tryRequestLocationUpdates has updates registered. cleanupLocationRequest
     * unregisters it and sets it back to null.
     */
    private LocationCallback currentLocationCallback;

    /**
     * Each collaborator is built once from the React application context and kept for the module's
     * lifetime.
     */
    public AndroidLocationHelper(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);

        this.sharedPreferences = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(reactContext);
        this.settingsClient = LocationServices.getSettingsClient(reactContext);
        this.mainHandler = new Handler(Looper.getMainLooper());

        Log.d(TAG, "✅ AndroidLocationHelper initialized");
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Entry point of the fallback chain. The promise is settled by whichever step first sets
     * resolved[0]: a step that finds a fix, or the timeout, which falls back to the cache. If
     * every step finds nothing, only the timeout settles it.
     */
    @ReactMethod
    @SuppressLint("MissingPermission")
    public void getLastLocation(@NonNull Promise promise) {
        // Guard: Check if request already in progress
        if (isRequestInProgress) {
            // A second call while one is running is rejected at once, and its promise never
            // touches the shared state.
            sendLogToJS("⚠️ Location request already in progress");
            promise.reject("REQUEST_IN_PROGRESS", "Location request already active");
            return;
        }

        // Checked before the busy flag is set, so a denied call leaves the module free for the
        // next one.
        if (!hasLocationPermission()) {
            sendErrorToJS("❌ Location permission not granted");
            promise.reject("PERMISSION_DENIED", "Location permission not granted");
            return;
        }

        // Set before any async work starts. cleanupLocationRequest and resolveWithLocation set it
        // back to false; until one of them runs, later calls get REQUEST_IN_PROGRESS.
        isRequestInProgress = true;
        // The request built next (high accuracy, 1000 ms interval, 500 ms minimum, one update) is
        // reused by the settings check and by step 3.
        sendLogToJS("🚀 Starting bulletproof location fetch...");

        // Location request berkualitas tinggi (priority 100)
        com.google.android.gms.location.LocationRequest request =
                new com.google.android.gms.location.LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        1000L  // interval 1 detik
                )
                .setMinUpdateIntervalMillis(500L)          // fastestInterval
                .setMaxUpdates(1)             // hanya 1 update
                .setWaitForAccurateLocation(false)
                .build();

        // Check settings
        checkLocationSettings(request);

        // Shared flag so only the first result settles the promise
        final boolean[] resolved = {false};
        // Used only to report the elapsed time in the timeout log.
        final long startTime = System.currentTimeMillis();

        // Timeout handler (12 detik)
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs 12000 ms after being posted unless a step removes it first. It marks the request
        // resolved, unregisters any update callback, clears the busy flag, then resolves from the
        // cache of any age, or rejects with NO_CACHE.
        final Runnable timeoutRunnable = () -> {
            if (!resolved[0]) {
                resolved[0] = true;
                cleanupLocationRequest();
                long elapsed = System.currentTimeMillis() - startTime;
                sendErrorToJS("⏱️ Location timeout after " + elapsed + "ms");
                getCachedLocationInternal(promise);
            }
        };
        // Posted before step 1 starts, so even a chain that ends with nothing still settles the
        // promise.
        handler.postDelayed(timeoutRunnable, 12000);

        // STEP 1: Try last known location
        Task<Location> lastLocationTask = fusedLocationClient.getLastLocation();
        // A null location and a too-old location both fall through to step 2 below.
        lastLocationTask.addOnSuccessListener(location -> {
            if (location != null && !resolved[0]) {
                // Age is measured from the fix's own time. A fix from 90,000 ms ago passes the
                // 120,000 ms limit and is used; one from 150,000 ms ago goes on to
                // getCurrentLocation.
                long age = System.currentTimeMillis() - location.getTime();
                sendLogToJS("📍 Last location found (age: " + age + "ms)");

                // Validate: jika < 2 menit, gunakan langsung
                if (age < 120000) {
                    resolved[0] = true;
                    // Removing the timeout first stops it from settling the same promise again
                    // from the cache.
                    handler.removeCallbacks(timeoutRunnable);
                    // No update callback exists yet at this step, so this mainly clears the busy
                    // flag.
                    cleanupLocationRequest();
                    resolveWithLocation(location, promise, "getLastLocation");
                    return;
                } else {
                    sendLogToJS("⚠️ Last location too old, requesting fresh location");
                }
            }

            // STEP 2: Try getCurrentLocation
            if (!resolved[0]) {
                sendLogToJS("🔄 Trying getCurrentLocation...");
                // Reached when no fix, or only a stale one, was returned and nothing has settled
                // yet.
                tryGetCurrentLocation(promise, resolved, handler, timeoutRunnable, request);
            }
        }).addOnFailureListener(e -> {
            // A failed lookup goes straight to step 2, the same as a missing fix.
            sendErrorToJS("getLastLocation failed: " + e.getMessage());
            if (!resolved[0]) {
                tryGetCurrentLocation(promise, resolved, handler, timeoutRunnable, request);
            }
        });
    }

    /**
     * STEP 2: Try getCurrentLocation
     */
    @SuppressLint("MissingPermission")
    private void tryGetCurrentLocation(
            @NonNull Promise promise,
            boolean[] resolved,
            Handler handler,
            Runnable timeoutRunnable,
            com.google.android.gms.location.LocationRequest request
    ) {
        // Asks for one fresh high-accuracy fix with no cancellation token. A successful task can
        // still carry a null location.
        fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                null
        ).addOnSuccessListener(location -> {
            // Any non-null fix is accepted here with no age check, unlike steps 1 and 4.
            if (location != null && !resolved[0]) {
                resolved[0] = true;
                handler.removeCallbacks(timeoutRunnable);
                cleanupLocationRequest();
                resolveWithLocation(location, promise, "getCurrentLocation");
            } else if (!resolved[0]) {
                sendLogToJS("🔄 getCurrentLocation returned null, trying requestLocationUpdates...");
                // Both a null result and a task failure lead to step 3.
                tryRequestLocationUpdates(promise, resolved, handler, timeoutRunnable, request);
            }
        }).addOnFailureListener(e -> {
            sendErrorToJS("getCurrentLocation failed: " + e.getMessage());
            if (!resolved[0]) {
                tryRequestLocationUpdates(promise, resolved, handler, timeoutRunnable, request);
            }
        });
    }

    /**
     * STEP 3: Try requestLocationUpdates (Wait for GPS lock)
     */
    @SuppressLint("MissingPermission")
    private void tryRequestLocationUpdates(
            @NonNull Promise promise,
            boolean[] resolved,
            Handler handler,
            Runnable timeoutRunnable,
            com.google.android.gms.location.LocationRequest request
    ) {
        // Step 3 waits for a live fix. It only settles through the callback below or the timeout.
        sendLogToJS("🔄 Starting requestLocationUpdates...");

        // Stored in the field so cleanupLocationRequest can unregister it, whichever path settles
        // the promise.
        currentLocationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability availability) {
                // Check if location is available
                boolean isAvailable = availability.isLocationAvailable();
                // Availability changes are only logged; they never advance the chain or settle the
                // promise.
                sendLogToJS("Location availability: " + isAvailable);

                if (!isAvailable && !resolved[0]) {
                    sendErrorToJS("⚠️ Location not available on device");
                }
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Guard: Already resolved
                if (resolved[0]) return;

                // Takes the newest fix in the batch. With setMaxUpdates(1), one delivery is
                // expected.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    // Cleanup right after marking resolved unregisters this same callback, so no
                    // further results arrive.
                    resolved[0] = true;
                    handler.removeCallbacks(timeoutRunnable);
                    cleanupLocationRequest();
                    resolveWithLocation(location, promise, "requestLocationUpdates");
                } else {
                    // A result without a location leaves the promise to the 12-second timeout.
                    sendErrorToJS("requestLocationUpdates returned null location");
                }
            }
        };

        // Two routes lead to step 4: the registration task failing later, and the call throwing
        // right away.
        try {
            // Results arrive on the main looper, the same thread as the timeout handler, so reads
            // and writes of resolved[0] happen on one thread.
            fusedLocationClient.requestLocationUpdates(request, currentLocationCallback, Looper.getMainLooper())
                    .addOnFailureListener(e -> {
                        sendErrorToJS("requestLocationUpdates failed: " + e.getMessage());
                        if (!resolved[0]) {
                            tryLocationManager(promise, resolved, handler, timeoutRunnable);
                        }
                    });
        } catch (Exception e) {
            sendErrorToJS("requestLocationUpdates exception: " + e.getMessage());
            if (!resolved[0]) {
                tryLocationManager(promise, resolved, handler, timeoutRunnable);
            }
        }
    }

    /**
     * STEP 4: Fallback ke LocationManager
     */
    @SuppressLint("MissingPermission")
    private void tryLocationManager(
            @NonNull Promise promise,
            boolean[] resolved,
            Handler handler,
            Runnable timeoutRunnable
    ) {
        // Step 4 reads only cached last-known fixes from the platform; it never waits for a new
        // one.
        try {
            sendLogToJS("🔄 Trying LocationManager as last resort...");

            LocationManager lm = (LocationManager) getReactApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            // Returns without settling, so the timeout later answers from the cache.
            if (lm == null) {
                sendErrorToJS("LocationManager is null");
                return;
            }

            // Try GPS first
            Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS is tried before network. Both accept fixes up to 300,000 ms old, a wider window
            // than step 1's 120,000 ms.
            if (gpsLoc != null && !resolved[0]) {
                long age = System.currentTimeMillis() - gpsLoc.getTime();
                sendLogToJS("📍 GPS location found (age: " + age + "ms)");

                // A GPS fix 240,000 ms old is used; one 360,000 ms old is skipped, and the network
                // provider is tried next.
                if (age < 300000) { // 5 menit
                    resolved[0] = true;
                    handler.removeCallbacks(timeoutRunnable);
                    cleanupLocationRequest();
                    resolveWithLocation(gpsLoc, promise, "LocationManager-GPS");
                    return;
                }
            }

            // Try Network
            Location netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Checked even when the GPS fix was stale; the resolved flag is what stops it after a
            // success.
            if (netLoc != null && !resolved[0]) {
                long age = System.currentTimeMillis() - netLoc.getTime();
                sendLogToJS("📍 Network location found (age: " + age + "ms)");

                if (age < 300000) { // 5 menit
                    resolved[0] = true;
                    handler.removeCallbacks(timeoutRunnable);
                    cleanupLocationRequest();
                    resolveWithLocation(netLoc, promise, "LocationManager-Network");
                    return;
                }
            }

            // All methods failed
            sendErrorToJS("❌ All location strategies failed");

        } catch (Exception e) {
            // Errors here are only reported. The promise is left to the timeout and its cache
            // fallback.
            sendErrorToJS("LocationManager fallback error: " + e.getMessage());
        }
    }

    /**
     * Check location settings and log the result
     */
    private void checkLocationSettings(@NonNull com.google.android.gms.location.LocationRequest request) {
        // setAlwaysShow affects only the settings dialog a caller might show. Here the result is
        // just logged and does not gate the chain.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true);

        // Runs in parallel with the fetch steps; its outcome never changes which step runs.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnSuccessListener(result -> {
            sendLogToJS("✅ Location settings satisfied");
        });

        task.addOnFailureListener(e -> {
            // ResolvableApiException is tested first, so it wins if it is also an ApiException.
            // Failures of any other type are not logged.
            if (e instanceof ResolvableApiException) {
                sendLogToJS("⚠️ Location settings not satisfied, but can be resolved");
            } else if (e instanceof ApiException) {
                sendErrorToJS("Location settings error: " + ((ApiException) e).getStatusCode());
            }
        });
    }

    /**
     * Cleanup location request properly
     */
    private void cleanupLocationRequest() {
        // Safe to call more than once. After the first call the field is null and only the flag is
        // reset.
        if (currentLocationCallback != null) {
            try {
                // Unregisters the callback added in step 3. A thrown error is reported, and the
                // field is cleared anyway.
                fusedLocationClient.removeLocationUpdates(currentLocationCallback);
                sendLogToJS("🧹 Location callback removed");
            } catch (Exception e) {
                sendErrorToJS("Cleanup error: " + e.getMessage());
            }
            currentLocationCallback = null;
        }
        // Cleared even when no callback was registered, because steps 1, 2 and 4 call this too.
        isRequestInProgress = false;
    }

    /**
     * Resolve with location & cache
     */
    private void resolveWithLocation(@NonNull Location location, @NonNull Promise promise, String source) {
        // Shared by every successful step. It caches the fix, logs details and resolves with the
        // plain "lat,lng" text.
        try {
            // Done before resolving. Any save error is caught inside saveLocationToCache, so it
            // never turns into a rejection.
            saveLocationToCache(location);

            // Built from Double string forms, so the value keeps full precision: latitude 1.5 and
            // longitude 2.25 give "1.5,2.25".
            String latLng = location.getLatitude() + "," + location.getLongitude();
            long age = System.currentTimeMillis() - location.getTime();
            float accuracy = location.getAccuracy();

            // The six-decimal formatting applies only to the log line, not to the value sent back.
            sendLogToJS(String.format(
                    "✅ %s SUCCESS - Lat: %.6f, Lng: %.6f, Accuracy: %.1fm, Age: %dms",
                    source,
                    location.getLatitude(),
                    location.getLongitude(),
                    accuracy,
                    age
            ));

            // Cleared here as well, since callers run cleanup before this call but the catch path
            // below must clear it too.
            isRequestInProgress = false;
            promise.resolve(latLng);
        } catch (Exception e) {
            sendErrorToJS("resolveWithLocation error: " + e.getMessage());
            // Reached only if something after the save throws. The caller then gets RESOLVE_ERROR
            // instead of a location.
            promise.reject("RESOLVE_ERROR", e.getMessage());
            isRequestInProgress = false;
        }
    }

    /**
     * Save location to SharedPreferences with timestamp
     */
    private void saveLocationToCache(@NonNull Location location) {
        try {
            // The timestamp records when the fix was saved, not when it was taken. apply() writes
            // to disk asynchronously.
            sharedPreferences.edit()
                    .putString(LAT_KEY, String.valueOf(location.getLatitude()))
                    .putString(LON_KEY, String.valueOf(location.getLongitude()))
                    .putLong(TIMESTAMP_KEY, System.currentTimeMillis())
                    .apply();
            sendLogToJS("💾 Location saved to cache");
        } catch (Exception e) {
            sendErrorToJS("Failed to save location: " + e.getMessage());
        }
    }

    /**
     * Get cached location
     */
    private void getCachedLocationInternal(@NonNull Promise promise) {
        // Returns whatever is cached with no age limit; freshness is judged only by isCacheValid.
        try {
            // Both coordinates come back as the strings saved earlier and are joined unchanged.
            String latStr = sharedPreferences.getString(LAT_KEY, null);
            String lonStr = sharedPreferences.getString(LON_KEY, null);
            // A missing timestamp defaults to 0, so the logged age becomes the whole current epoch
            // time. That value is only logged here.
            long timestamp = sharedPreferences.getLong(TIMESTAMP_KEY, 0);

            // Both coordinates must be present. A half-written cache counts as empty and is
            // rejected.
            if (latStr != null && lonStr != null) {
                long age = System.currentTimeMillis() - timestamp;
                String latLng = latStr + "," + lonStr;
                sendLogToJS("📦 Using cached location (age: " + age + "ms)");
                promise.resolve(latLng);
            } else {
                sendErrorToJS("❌ No cached location available");
                // The rejection message is user-facing text, in the same language as the app's
                // other strings.
                promise.reject("NO_CACHE", "Cache lokasi tidak tersedia.");
            }
        } catch (Exception e) {
            sendErrorToJS("getCachedLocation error: " + e.getMessage());
            promise.reject("CACHE_ERROR", e.getMessage());
        }
    }

    /**
     * Check if app has location permission
     */
    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough for the whole chain to start.
        Context context = getReactApplicationContext();
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod
    public void getCachedLocation(@NonNull Promise promise) {
        // Gives JavaScript the same cache read the timeout uses, with no age limit.
        getCachedLocationInternal(promise);
    }

    /**
     * Judges freshness only by the saved timestamp; it does not check that coordinates exist.
     */
    @ReactMethod
    public void isCacheValid(@NonNull Promise promise) {
        try {
            // With no timestamp the default 0 makes the age huge, so the answer is false. A save
            // 200,000 ms ago gives true; 400,000 ms ago gives false.
            long timestamp = sharedPreferences.getLong(TIMESTAMP_KEY, 0);
            long age = System.currentTimeMillis() - timestamp;
            boolean isValid = age < 300000; // 5 menit
            sendLogToJS("Cache validity: " + isValid + " (age: " + age + "ms)");
            promise.resolve(isValid);
        } catch (Exception e) {
            promise.reject("CACHE_CHECK_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void clearLocationCache(@NonNull Promise promise) {
        try {
            // Removes all three keys together, so getCachedLocationInternal then rejects with
            // NO_CACHE.
            sharedPreferences.edit()
                    .remove(LAT_KEY)
                    .remove(LON_KEY)
                    .remove(TIMESTAMP_KEY)
                    .apply();
            sendLogToJS("✅ Location cache cleared");
            // Resolves as soon as apply() is queued, not when the removal reaches disk.
            promise.resolve(true);
        } catch (Exception e) {
            sendErrorToJS("clearLocationCache error: " + e.getMessage());
            promise.reject("CLEAR_CACHE_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isGPSEnabled(@NonNull Promise promise) {
        try {
            LocationManager lm = (LocationManager) getReactApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                promise.reject("GPS_SERVICE_NULL", "LocationManager is null");
                return;
            }

            // Reports whether each provider is switched on; it says nothing about permission.
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            sendLogToJS("GPS: " + gpsEnabled + ", Network: " + networkEnabled);
            // True if either provider is on. With GPS off and network on, the answer is still
            // true.
            promise.resolve(gpsEnabled || networkEnabled);
        } catch (Exception e) {
            sendErrorToJS("isGPSEnabled error: " + e.getMessage());
            promise.reject("GPS_CHECK_ERROR", e.getMessage());
        }
    }

    /**
     * No promise here; a failure shows up only as a LocationError event.
     */
    @ReactMethod
    public void openLocationSettings() {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because the intent starts from the application context, which is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            sendLogToJS("Opening location settings");
        } catch (Exception e) {
            sendErrorToJS("Failed to open location settings: " + e.getMessage());
        }
    }

    @ReactMethod
    public void openAppLocationSettings() {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI with this app's package name opens this app's own details screen.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            sendLogToJS("Opening app settings");
        } catch (Exception e) {
            sendErrorToJS("Failed to open app settings: " + e.getMessage());
        }
    }

    /**
     * Clears the cache, then runs the normal chain with the caller's promise. If no fix arrives,
     * the timeout finds an empty cache and rejects with NO_CACHE.
     */
    @ReactMethod
    public void forceLocationUpdate(@NonNull Promise promise) {
        sendLogToJS("🔄 Force location update requested");
        // Clear cache dan start fresh
        try {
            // clearLocationCache calls this adapter's resolve or reject before it returns. Every
            // override forwards to getLastLocation, so the caller gets a location result whatever
            // the clear did.
            clearLocationCache(new Promise() {
                @Override
                public void resolve(Object value) {
                    // After clear, call getLastLocation
                    getLastLocation(promise);
                }

                @Override
                public void reject(String message) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, String message) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, Throwable throwable) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, String message, Throwable throwable) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, WritableMap userInfo) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, String message, WritableMap userInfo) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, Throwable throwable, WritableMap userInfo) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(Throwable throwable) {
                    getLastLocation(promise);
                }

                @Override
                public void reject(Throwable throwable, WritableMap userInfo) {
                    getLastLocation(promise);
                }
            });
        } catch (Exception e) {
            sendErrorToJS("forceLocationUpdate error: " + e.getMessage());
            // Even if clearing throws outside the adapter, the caller's promise still goes through
            // the fetch chain.
            getLastLocation(promise);
        }
    }

    /**
     * Send error log to JavaScript layer
     */
    private void sendErrorToJS(@NonNull String message) {
        // Writes to logcat first, then emits a LocationError event. Any emit failure is caught
        // here, so reporting can never interrupt a fetch step.
        try {
            Log.e(TAG, message);
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LocationError", message);
        } catch (Exception e) {
            Log.e(TAG, "sendErrorToJS failed: " + e.getMessage());
        }
    }

    /**
     * Send log message to JavaScript layer
     */
    private void sendLogToJS(@NonNull String message) {
        // Same pattern with the LocationLog event. Fetch steps call it freely, even while the
        // React context is being torn down.
        try {
            Log.d(TAG, message);
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LocationLog", message);
        } catch (Exception e) {
            Log.e(TAG, "sendLogToJS failed: " + e.getMessage());
        }
    }

    /**
     * Cleanup on module destroy
     */
    @Override
    public void onCatalystInstanceDestroy() {
        // Unregisters any live update callback and clears the busy flag when the module is torn
        // down.
        super.onCatalystInstanceDestroy();
        cleanupLocationRequest();
        sendLogToJS("Module destroyed, cleanup completed");
    }
}
