/*
 * Runs a home-screen widget that shows six audio streams as seven-segment bars and steps a
 * stream's volume when its row is tapped. onReceive reloads two flag values from shared
 * preferences and fetches the AudioManager. It then either redraws every placed instance on a
 * system volume or ringer-mode broadcast, or changes one stream on one of the six click actions.
 * updateWidget builds the views, wires each row to a broadcast carrying its click action, and
 * colours segments using getCurInt and the name lookup in getResourceId.
 */
package com.zalbelio.android.adjustvolume;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.math.BigDecimal;

public class Widget extends AppWidgetProvider {
	/**
	 * Assigned in onReceive and updateWidget; changeVolume and changeVolumeAndMode read it, so one
	 * of those must run first on the same instance.
	 */
	private AudioManager am;
	
	/**
	 * System broadcasts that trigger a redraw of all widget instances.
	 */
	private static final String RINGER_MODE_CHANGED = "android.media.RINGER_MODE_CHANGED";
	private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
	
	/**
	 * Custom actions sent by each row's PendingIntent; onReceive maps each one to a single stream.
	 */
	private static final String WIDGET_CLICK_RING = "jingxuan.adjustvolume.action.WIDGET_CLICK_RING";
	private static final String WIDGET_CLICK_NOTIFICATION = "jingxuan.adjustvolume.action.WIDGET_CLICK_NOTIFICATION";
	private static final String WIDGET_CLICK_ALARM = "jingxuan.adjustvolume.action.WIDGET_CLICK_ALARM";
	private static final String WIDGET_CLICK_MEDIA = "jingxuan.adjustvolume.action.WIDGET_CLICK_MEDIA";
	private static final String WIDGET_CLICK_SYSTEM = "jingxuan.adjustvolume.action.WIDGET_CLICK_SYSTEM";
	private static final String WIDGET_CLICK_VOICECALL = "jingxuan.adjustvolume.action.WIDGET_CLICK_VOICECALL";
	
	private static final String PREF = "AdjustVolume_Pref";
	
	private static final String PREF_PLAYSOUND = "PlaysoundFlag";
	private static final String PREF_UI = "UiFlag";
	
	/**
	 * OR'd together and passed as AudioManager flags on every volume change; a missing preference
	 * reads as 0, which adds no flags.
	 */
	private int flag_playsound;
	private int flag_ui;
	
	private RemoteViews rv;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget broadcasts, which is how onUpdate gets
		// called.
		super.onReceive(context, intent);
		
		SharedPreferences preference = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		flag_playsound = preference.getInt(PREF_PLAYSOUND, 0);		
		flag_ui = preference.getInt(PREF_UI, 0);
		
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// The click branches below never call updateWidget themselves, so the bars are redrawn
		// only from these broadcasts or from onUpdate.
		if(VOLUME_CHANGED.equals(intent.getAction()) || RINGER_MODE_CHANGED.equals(intent.getAction())){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        ComponentName componentName = new ComponentName(context, Widget.class);
	        // Every placed instance of this provider is collected, and all of them receive the
	        // same views.
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
	        updateWidget(context, appWidgetManager, appWidgetIds);
		}else if(WIDGET_CLICK_RING.equals(intent.getAction())){
			changeVolumeAndMode(AudioManager.STREAM_RING);
		}else if(WIDGET_CLICK_NOTIFICATION.equals(intent.getAction())){
			changeVolumeAndMode(AudioManager.STREAM_NOTIFICATION);
		}else if(WIDGET_CLICK_ALARM.equals(intent.getAction())){
			changeVolume(AudioManager.STREAM_ALARM);
		}else if(WIDGET_CLICK_MEDIA.equals(intent.getAction())){
			changeVolume(AudioManager.STREAM_MUSIC);
		}else if(WIDGET_CLICK_SYSTEM.equals(intent.getAction())){
			changeVolumeAndMode(AudioManager.STREAM_SYSTEM);
		}else if(WIDGET_CLICK_VOICECALL.equals(intent.getAction())){
			changeVolume(AudioManager.STREAM_VOICE_CALL);			
		}
	}
	
	/**
	 * Cycles a stream upward: at maximum it wraps to 0, otherwise it raises by one step. For
	 * example, with max 7, a current volume of 7 becomes 0 and 3 becomes 4.
	 */
	public void changeVolume(int streamType){
		int currentVolume =  am.getStreamVolume(streamType);
		int maxVolume = am.getStreamMaxVolume(streamType);
		if(currentVolume == maxVolume){
			am.setStreamVolume(streamType, 0, flag_ui | flag_playsound);
		}else{
			am.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, flag_ui | flag_playsound);
		}		
	}
	
	/**
	 * Same cycle as changeVolume, used for ring, notification and system. It adds one case: if the
	 * volume is 0 and the ringer is silent or vibrate, it switches to normal mode and sets the
	 * volume directly to 1 instead of raising.
	 */
	public void changeVolumeAndMode(int streamType){
		int currentVolume =  am.getStreamVolume(streamType);
		int maxVolume = am.getStreamMaxVolume(streamType);
		if(currentVolume == maxVolume){
			am.setStreamVolume(streamType, 0, flag_ui | flag_playsound);
		}else{
			if((currentVolume == 0) && (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)){
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				am.setStreamVolume(streamType, 1, flag_ui | flag_playsound);
			}else{
				am.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, flag_ui | flag_playsound);
			}
		}	
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context, appWidgetManager, appWidgetIds);
	}
	
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		// A new RemoteViews is built on each call, and the whole layout is sent at the end.
		rv=new RemoteViews(context.getPackageName(), R.layout.widgetlayout); 
		
		Intent iClickRing = new Intent(WIDGET_CLICK_RING);
		// All six PendingIntents use request code 0 and flags 0. They stay distinct only because
		// their intents carry different actions.
		PendingIntent pendingIntentRing = PendingIntent.getBroadcast(context, 0, iClickRing, 0);
		rv.setOnClickPendingIntent(R.id.ll_widget_ring, pendingIntentRing);
		
		Intent iClickNotification = new Intent(WIDGET_CLICK_NOTIFICATION);
		PendingIntent pendingIntentNotification = PendingIntent.getBroadcast(
				context, 0, iClickNotification, 0);
		rv.setOnClickPendingIntent(R.id.ll_widget_notification, pendingIntentNotification);
		
		Intent iClickAlarm = new Intent(WIDGET_CLICK_ALARM);
		PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, 0, iClickAlarm, 0);
		rv.setOnClickPendingIntent(R.id.ll_widget_alarm, pendingIntentAlarm);
		
		Intent iClickMedia = new Intent(WIDGET_CLICK_MEDIA);
		PendingIntent pendingIntentMedia = PendingIntent.getBroadcast(context, 0, iClickMedia, 0);
		rv.setOnClickPendingIntent(R.id.ll_widget_media, pendingIntentMedia);
		
		Intent iClickSystem = new Intent(WIDGET_CLICK_SYSTEM);
		PendingIntent pendingIntentSystem = PendingIntent.getBroadcast(context, 0, iClickSystem, 0);
		rv.setOnClickPendingIntent(R.id.ll_widget_system, pendingIntentSystem);
		
		Intent iClickVoiceCall = new Intent(WIDGET_CLICK_VOICECALL);
		PendingIntent pendingIntentVoiceCall = PendingIntent.getBroadcast(context, 0, iClickVoiceCall, 0);
		rv.setOnClickPendingIntent(R.id.ll_widget_voicecall, pendingIntentVoiceCall);
		
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		int currentVolume =  am.getStreamVolume(AudioManager.STREAM_RING);			
		int curInt = getCurInt(currentVolume, maxVolume);				
		// Segments 1 to 7-curInt are grey and the remaining curInt are blue, so the bar fills from
		// segment 7 downward. For example, curInt 3 gives grey 1–4 and blue 5–7; curInt 0 makes
		// every segment grey.
		for(int i=1; i<=(7-curInt); i++){
			rv.setImageViewResource(getResourceId("iv_widget_ring_"+i), R.drawable.widget_rectangle_grey);
		}
		for(int i=(7-curInt+1); i<=7; i++){
			rv.setImageViewResource(getResourceId("iv_widget_ring_"+i), R.drawable.widget_rectangle_blue);
		}
		
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		currentVolume =  am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		curInt = getCurInt(currentVolume, maxVolume);		
		for(int i=1; i<=(7-curInt); i++){
			rv.setImageViewResource(getResourceId("iv_widget_notification_"+i), R.drawable.widget_rectangle_grey);
		}
		for(int i=(7-curInt+1); i<=7; i++){
			rv.setImageViewResource(getResourceId("iv_widget_notification_"+i), R.drawable.widget_rectangle_blue);
		}		
		
		currentVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		curInt = getCurInt(currentVolume, maxVolume);		
		for(int i=1; i<=(7-curInt); i++){
			rv.setImageViewResource(getResourceId("iv_widget_alarm_"+i), R.drawable.widget_rectangle_grey);
		}
		for(int i=(7-curInt+1); i<=7; i++){
			rv.setImageViewResource(getResourceId("iv_widget_alarm_"+i), R.drawable.widget_rectangle_blue);
		}
		
		currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		curInt = getCurInt(currentVolume, maxVolume);		
		for(int i=1; i<=(7-curInt); i++){
			rv.setImageViewResource(getResourceId("iv_widget_media_"+i), R.drawable.widget_rectangle_grey);
		}
		for(int i=(7-curInt+1); i<=7; i++){
			rv.setImageViewResource(getResourceId("iv_widget_media_"+i), R.drawable.widget_rectangle_blue);
		}
		
		currentVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		curInt = getCurInt(currentVolume, maxVolume);		
		for(int i=1; i<=(7-curInt); i++){
			rv.setImageViewResource(getResourceId("iv_widget_system_"+i), R.drawable.widget_rectangle_grey);
		}
		for(int i=(7-curInt+1); i<=7; i++){
			rv.setImageViewResource(getResourceId("iv_widget_system_"+i), R.drawable.widget_rectangle_blue);
		}
		
		currentVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		curInt = getCurInt(currentVolume, maxVolume);		
		for(int i=1; i<=(7-curInt); i++){
			rv.setImageViewResource(getResourceId("iv_widget_voicecall_"+i), R.drawable.widget_rectangle_grey);
		}
		for(int i=(7-curInt+1); i<=7; i++){
			rv.setImageViewResource(getResourceId("iv_widget_voicecall_"+i), R.drawable.widget_rectangle_blue);
		}
        
        // Pushes the finished views to every id in appWidgetIds at once.
        appWidgetManager.updateAppWidget(appWidgetIds, rv);
	}
	
	// Scales a stream volume onto the widget's seven-step bar.
	public int getCurInt(int currentVolume, int maxVolume){
		int curInt = 0;
		
		// With exactly seven steps, the volume maps one to one onto segments.
		if(maxVolume==7){
			curInt = currentVolume;
		}else if(maxVolume>7){
			// On streams with more than 14 steps, a volume of 1 is treated as 2 so that it still
			// lights one segment. For example, with max 15, 1*7/15 = 0.47 rounds to 0, but 2*7/15
			// = 0.93 rounds to 1.
			if((maxVolume>14) && (currentVolume==1)){
				currentVolume = 2;
			}
			// Scales by 7/max and rounds half up. For example, max 15, current 8: 56/15 = 3.73,
			// which gives 4.
			curInt = new BigDecimal((double) currentVolume * 7 / maxVolume).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		}else if(maxVolume<7){
			// Integer division truncates, e.g. max 5, current 3: 21/5 = 4.
			curInt = currentVolume * 7 / maxVolume;
		}
		
		return curInt;
	}
	
	// Looks up an R.id value by its field name.
	public int getResourceId(String name){
		// If the lookup fails, the stack trace is printed and 0 is returned.
		int id = 0;
		try{
			// Reflection on the generated R.id class, so names such as iv_widget_ring_3 must match
			// ids declared in the layout exactly.
			Field field=R.id.class.getField(name);
			id=field.getInt(null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}

}
