/*
 * Checks WidgetMode against the ringer mode of the shadow AudioManager and the
 * VIBRATE_WHEN_RINGING setting, reading the widget only through Launcher.marked.
 */
package com.zalbelio.android.adjustvolume;

import static com.zalbelio.android.adjustvolume.Launcher.host;
import static com.zalbelio.android.adjustvolume.Launcher.marked;
import static com.zalbelio.android.adjustvolume.Launcher.tap;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetModeTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

  private int place() {
    return host().createWidget(WidgetMode.class, R.layout.widgetmodelayout);
  }

  @Test
  public void placedWidgetMarksTheCurrentMode() {
    // Each check places a fresh widget, so it reads the state at placement with no broadcast
    // involved.
    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    assertEquals("normal", marked(place()));
    // Only the setting changes here, so RwithV means a normal ringer with vibrate-when-ringing set
    // to 1.
    Settings.System.putInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
    assertEquals("RwithV", marked(place()));
    // The setting is still 1, yet the marker shows vibrate, so the setting decides only while the
    // ringer is normal.
    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    assertEquals("vibrate", marked(place()));
  }

  @Test
  public void eachTapSetsItsModeAndTheMarkerFollows() throws Exception {
    int widget = place();
    // tap idles the looper, so the marker has been redrawn before marked reads it.
    tap(widget, R.id.btn_silent);
    assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
    assertEquals("silent", marked(widget));

    tap(widget, R.id.btn_vibrate);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
    assertEquals("vibrate", marked(widget));

    tap(widget, R.id.btn_RwithV);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    assertEquals(1, Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING));
    assertEquals("RwithV", marked(widget));

    tap(widget, R.id.btn_normal);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    // With the ringer already normal, clearing the setting to 0 is the only change that separates
    // normal from RwithV.
    assertEquals(0, Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING));
    assertEquals("normal", marked(widget));
  }
}
