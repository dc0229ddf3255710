// Stand-in: fi.d_2 is an outside library whose minified name does not identify it. MainActivity
// calls f(this) before super.onCreate, as launch-screen libraries are called; this stand-in gives
// the window a plain solid launch background that the React root view draws over.
package fi;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class d_2 {
  public static void f(Activity activity) {
    activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
  }
}
