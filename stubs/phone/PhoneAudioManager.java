/*
 * Stand-in for the phone's audio service, not part of the app: a Robolectric shadow of
 * AudioManager, on the test class path only (listed in robolectric.properties). Robolectric's own
 * AudioManager broadcasts no changes and its ADJUST_RAISE moves every stream and none at 0; this
 * one moves the given stream alone and broadcasts as the phone's system does.
 */
package phone;

import android.content.Intent;
import android.media.AudioManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class PhoneAudioManager extends ShadowAudioManager {

  @Implementation
  @Override
  protected void adjustStreamVolume(int streamType, int direction, int flags) {
    // Direction is added as steps, so ADJUST_MUTE and ADJUST_UNMUTE clamp to 0 or the maximum
    // here; Android treats them as mute commands instead.
    int volume = getStreamVolume(streamType) + direction;
    setStreamVolume(streamType, Math.max(0, Math.min(getStreamMaxVolume(streamType), volume)), flags);
  }

  @Implementation
  @Override
  protected void setStreamVolume(int streamType, int index, int flags) {
    super.setStreamVolume(streamType, index, flags);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
  }

  @Implementation
  @Override
  protected void setRingerMode(int ringerMode) {
    if (ringerMode != getRingerMode()) {
      super.setRingerMode(ringerMode);
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }
  }
}
