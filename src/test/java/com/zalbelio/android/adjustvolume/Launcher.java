/*
 * Plays the launcher for the app's two widgets under Robolectric: run() places one Widget and one
 * WidgetMode through the shadow AppWidgetManager, then clicks each comma-separated view name in
 * the taps property and prints every stream's bars and the marked modes after each step. The
 * static helpers are shared with WidgetTest and WidgetModeTest, which read widget state only from
 * the drawables these helpers inspect. Reading is valid only after tap has idled the main looper,
 * since a click's effects arrive as broadcasts.
 */
package com.zalbelio.android.adjustvolume;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start, not a test: plays the launcher under Robolectric. It places one Widget and one
 * WidgetMode, clicks each view named in -Dtaps (R.id names) in order, and prints both widgets
 * after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /**
   * Each name is the middle of the bar view names "iv_widget_<stream>_<i>", and this order is the
   * print order.
   */
  static final String[] STREAMS = {"ring", "notification", "alarm", "media", "system", "voicecall"};
  /**
   * Each name forms a marker view name "iv_<mode>"; this order is the order marked joins them in.
   */
  static final String[] MODES = {"normal", "silent", "vibrate", "RwithV"};

  static ShadowAppWidgetManager host() {
    return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
  }

  /** Clicks a view of a placed widget and lets the broadcasts that follow run. */
  static void tap(int widgetId, int viewId) {
    host().getViewFor(widgetId).findViewById(viewId).performClick();
    // Runs the queued main-looper work, so the broadcasts the click sends and the redraw they
    // cause finish before the caller reads any view.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static boolean blue(View widget, String viewName) {
    ImageView view = widget.findViewById(new Widget().getResourceId(viewName));
    // The resource a drawable was created from is the only colour signal; either widget's blue
    // rectangle counts, so one check serves both layouts.
    int drawable = shadowOf(view.getDrawable()).getCreatedFromResId();
    return drawable == R.drawable.widget_rectangle_blue || drawable == R.drawable.widgetmode_rectangle_blue;
  }

  /** A stream's seven bars, '#' blue and '.' grey. */
  static String bars(int widgetId, String stream) {
    View widget = host().getViewFor(widgetId);
    StringBuilder bars = new StringBuilder();
    // Bars are read from 1 to 7, and the tests show them filling from the right, e.g. alarm at 3
    // reads "....###".
    for (int i = 1; i <= 7; i++) {
      bars.append(blue(widget, "iv_widget_" + stream + "_" + i) ? '#' : '.');
    }
    return bars.toString();
  }

  /** The modes whose marker is blue. */
  static String marked(int widgetId) {
    View widget = host().getViewFor(widgetId);
    StringBuilder marked = new StringBuilder();
    for (String mode : MODES) {
      if (blue(widget, "iv_" + mode)) {
        // A space goes only between names, so one mode gives e.g. "normal" and none gives "".
        marked.append(marked.length() == 0 ? "" : " ").append(mode);
      }
    }
    return marked.toString();
  }

  @Test
  public void run() {
    int volume = host().createWidget(Widget.class, R.layout.widgetlayout);
    int mode = host().createWidget(WidgetMode.class, R.layout.widgetmodelayout);
    print("placed", volume, mode);
    // An empty property splits to one empty string, which the check below skips, as it does the
    // empty entries of ",,".
    for (String tap : System.getProperty("taps", "").split(",")) {
      if (!tap.isEmpty()) {
        int viewId = new Widget().getResourceId(tap);
        // The volume widget is tried first, so a view name present in both layouts is clicked
        // there.
        tap(host().getViewFor(volume).findViewById(viewId) != null ? volume : mode, viewId);
        print("tap " + tap, volume, mode);
      }
    }
  }

  private static void print(String step, int volume, int mode) {
    System.out.println(step);
    for (String stream : STREAMS) {
      // Padding to 13 columns plus the format's space lines the bars up under the 14-character "
      // mode" prefix below.
      System.out.printf("  %-13s %s%n", stream, bars(volume, stream));
    }
    System.out.println("  mode          " + marked(mode));
  }
}
