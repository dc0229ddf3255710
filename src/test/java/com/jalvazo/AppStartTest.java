/*
 * Robolectric tests that the application starts as it would on a device. Its React host's packages
 * must yield the location module, and launching MainActivity must put a ReactRootView for the
 * component named jalvazo into the content view.
 */
package com.jalvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the app starts as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @BeforeClass
  public static void noNativeLibraries() {
    SoLoader.setInTestMode();
  }

  @Test
  public void hostPackagesGiveTheLocationModule() {
    // Reuses the package search from AndroidLocationHelperTest, which throws if no package yields
    // the module.
    assertEquals("AndroidLocationHelper",
        AndroidLocationHelperTest.module(new ReactApplicationContext(RuntimeEnvironment.getApplication())).getName());
  }

  @Test
  public void mainActivityShowsAReactRootViewForItsComponent() {
    // setup() takes the activity through create, start and resume before its content is read.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first child of the window's content frame is the view the activity set as its content.
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(content instanceof ReactRootView);
    assertEquals("jalvazo", activity.getMainComponentName());
    // The root view is expected to run the same JavaScript component that the activity names.
    assertEquals(activity.getMainComponentName(), ((ReactRootView) content).getJSModuleName());
  }
}
