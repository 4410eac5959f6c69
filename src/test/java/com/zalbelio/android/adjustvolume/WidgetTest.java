/*
 * Checks how Widget draws each stream as seven bars, how it redraws on volume and ringer-mode
 * broadcasts, and what a tap does to its stream and the ringer mode. Volumes set through the
 * AudioManager here reach the widget only because the test shadow broadcasts each change, and
 * idling the main looper delivers those broadcasts.
 */
package com.zalbelio.android.adjustvolume;

import static com.zalbelio.android.adjustvolume.Launcher.bars;
import static com.zalbelio.android.adjustvolume.Launcher.host;
import static com.zalbelio.android.adjustvolume.Launcher.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

  private int place() {
    return host().createWidget(Widget.class, R.layout.widgetlayout);
  }

  @Test
  public void placedWidgetShowsEachStreamsLevel() {
    // Streams left unset stay at 0 and show no bars; media 8 of 15 maps through getCurInt to 4
    // bars, filled from the right.
    am.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
    am.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    int widget = place();
    assertEquals("#######", bars(widget, "ring"));
    assertEquals(".......", bars(widget, "notification"));
    assertEquals("....###", bars(widget, "alarm"));
    assertEquals("...####", bars(widget, "media"));
    assertEquals(".......", bars(widget, "system"));
    assertEquals(".......", bars(widget, "voicecall"));
  }

  @Test
  public void volumeAndRingerModeBroadcastsRedrawEveryPlacedWidget() {
    int first = place();
    int second = place();
    // The shadow's setStreamVolume broadcasts a volume change; idling delivers it, and every
    // placed widget redraws, not just one.
    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(".....##", bars(first, "voicecall"));
    assertEquals(".....##", bars(second, "voicecall"));

    // sets every stream without a broadcast of its own
    shadowOf(am).setStreamVolume(5);
    // Because the call above sent nothing, this ringer-mode broadcast alone must trigger the
    // redraw; system at 5 then shows five bars.
    context.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("..#####", bars(first, "system"));
    assertEquals("..#####", bars(second, "system"));
  }

  @Test
  public void tapRaisesItsStreamAStepAndWrapsAtMaximum() {
    int widget = place();
    // A tap raises only its own stream by one: music goes to 1 and alarm stays 0, and 1 of 15
    // still shows one bar.
    tap(widget, R.id.ll_widget_media);
    assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(0, am.getStreamVolume(AudioManager.STREAM_ALARM));
    assertEquals("......#", bars(widget, "media"));

    // At the maximum of 15, a tap wraps the stream to 0 instead of holding it at full.
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
    tap(widget, R.id.ll_widget_media);
    assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(".......", bars(widget, "media"));
  }

  @Test
  public void tapAtZeroLeavesSilentOrVibrateOnlyForRingerStreams() {
    int widget = place();
    // A tap at 0 on a stream that is not a ringer stream leaves vibrate mode alone.
    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    tap(widget, R.id.ll_widget_alarm);
    assertEquals(1, am.getStreamVolume(AudioManager.STREAM_ALARM));
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());

    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    // Raising ring from 0 in silent mode also returns the ringer to normal, and ring 1 shows one
    // bar.
    tap(widget, R.id.ll_widget_ring);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    assertEquals(1, am.getStreamVolume(AudioManager.STREAM_RING));
    assertEquals("......#", bars(widget, "ring"));
  }

  @Test
  public void getCurIntScalesOntoSevenBars() {
    Widget widget = new Widget();
    // A level on a seven-step range passes unchanged, full scale always gives 7, 0 gives 0, and a
    // nonzero level never gives zero bars (1 of 15 gives 1).
    assertEquals(5, widget.getCurInt(5, 7));
    assertEquals(4, widget.getCurInt(3, 5));
    assertEquals(7, widget.getCurInt(5, 5));
    assertEquals(4, widget.getCurInt(8, 15));
    assertEquals(1, widget.getCurInt(1, 15));
    assertEquals(7, widget.getCurInt(15, 15));
    assertEquals(0, widget.getCurInt(0, 15));
  }
}
