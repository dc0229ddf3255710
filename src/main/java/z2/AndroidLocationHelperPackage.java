/*
 * Supplies React with one native module, an AndroidLocationHelper built on the context React
 * passes in, and no view managers. React calls createNativeModules with its application context
 * and registers whatever the returned list holds.
 */
package z2;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jalvazo.AndroidLocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's own package: it hands React the AndroidLocationHelper module. */
public class AndroidLocationHelperPackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // A fresh list is built on every call, so each context gets its own module instance.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new AndroidLocationHelper(reactContext));
    return modules;
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
