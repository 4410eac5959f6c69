/*
 * Home-screen widget with four ringer-mode buttons (normal, silent, vibrate, ring with vibrate)
 * that highlights whichever mode is active. Button clicks come back as custom broadcasts to
 * onReceive. It sets the AudioManager ringer mode and, for the two normal-ringing choices, the
 * vibrate-when-ringing system setting. Ringer-mode-change broadcasts and onUpdate both lead to
 * updateWidget, which rebuilds the layout, rewires the click intents and marks the current mode
 * through refreshSelect.
 */
package com.zalbelio.android.adjustvolume;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.RemoteViews;

public class WidgetMode extends AppWidgetProvider {
	/**
	 * Same action string the platform uses for ringer mode changes; onReceive also sends it itself
	 * after changing the vibrate setting, so both paths end in a refresh.
	 */
	private static final String RINGER_MODE_CHANGED = "android.media.RINGER_MODE_CHANGED";
	private static final String WIDGETMODE_CLICK_NORMAL = "jingxuan.adjustvolume.action.WIDGETMODE_CLICK_NORMAL";
	private static final String WIDGETMODE_CLICK_SILENT = "jingxuan.adjustvolume.action.WIDGETMODE_CLICK_SILENT";
	private static final String WIDGETMODE_CLICK_VIBRATE = "jingxuan.adjustvolume.action.WIDGETMODE_CLICK_VIBRATE";
    private static final String WIDGETMODE_CLICK_RWITHV = "jingxuan.adjustvolume.action.WIDGETMODE_CLICK_RWITHV";
    private RemoteViews rv;
    private AudioManager am;
	
	@Override  
    public void onReceive(Context context, Intent intent) {  
        // The base class dispatches standard widget actions such as update to onUpdate, so the
        // custom actions still reach the checks below.
        super.onReceive(context, intent);  
        am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (RINGER_MODE_CHANGED.equals(intent.getAction())) {
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	ComponentName thisWidget = new ComponentName(context,WidgetMode.class);
        	// Fetches the ids of every placed instance of this widget, so all copies refresh
        	// together.
        	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        	updateWidget(context, appWidgetManager, appWidgetIds);
        } else if(WIDGETMODE_CLICK_NORMAL.equals(intent.getAction())){
    		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		Settings.System.putInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
    		// The ringer mode may stay the same, so trigger a widget refresh for the changed vibrate setting
		    context.sendBroadcast(new Intent(RINGER_MODE_CHANGED));
        } else if(WIDGETMODE_CLICK_SILENT.equals(intent.getAction())){
    		// No explicit broadcast is sent here, so the refresh depends on a ringer-mode-change
    		// broadcast arriving.
    		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }else if(WIDGETMODE_CLICK_VIBRATE.equals(intent.getAction())){
    		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    	} else if(WIDGETMODE_CLICK_RWITHV.equals(intent.getAction())){
    		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		// Normal mode with this setting at 1 is the combination updateWidget reads back as
    		// ring-with-vibrate.
    		Settings.System.putInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
    		context.sendBroadcast(new Intent(RINGER_MODE_CHANGED));
	    } 
    }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidget(context, appWidgetManager, appWidgetIds);
	}
	
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
    						int[] appWidgetIds){
    	rv=new RemoteViews(context.getPackageName(), R.layout.widgetmodelayout);
    	
        // All four PendingIntents use request code 0 but differ by action, so each button keeps
        // its own broadcast.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, new Intent(WIDGETMODE_CLICK_NORMAL), 0); 
        rv.setOnClickPendingIntent(R.id.btn_normal, pendingIntent); 
        
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGETMODE_CLICK_SILENT), 0);
        rv.setOnClickPendingIntent(R.id.btn_silent, pendingIntent);
    	
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGETMODE_CLICK_VIBRATE), 0);
        rv.setOnClickPendingIntent(R.id.btn_vibrate, pendingIntent);
        
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGETMODE_CLICK_RWITHV), 0);
        rv.setOnClickPendingIntent(R.id.btn_RwithV, pendingIntent);
        
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Defaults to 0, so if the setting cannot be read the plain normal button is highlighted.
        int ring_vibrate_flag = 0;
        int ringer_mode = am.getRingerMode();
        // A ringer mode other than these three leaves the highlight images unset in this freshly
        // built layout.
        if(AudioManager.RINGER_MODE_NORMAL == ringer_mode){
        	try {
        		ring_vibrate_flag = Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	if(0 == ring_vibrate_flag){
        		refreshSelect(rv,R.id.iv_normal);
        	}else{
        		refreshSelect(rv,R.id.iv_RwithV);
        	}
        } else if(ringer_mode == AudioManager.RINGER_MODE_SILENT){
        	refreshSelect(rv,R.id.iv_silent);
        } else if (AudioManager.RINGER_MODE_VIBRATE == ringer_mode){
        	refreshSelect(rv,R.id.iv_vibrate);
        }
        
        // The same views, including the highlight state, are pushed to every id passed in.
        appWidgetManager.updateAppWidget(appWidgetIds, rv);
    }
    
    /**
     * Greys all four indicators, then turns the chosen one blue; blue must come last so it
     * overrides the grey set for that same view.
     */
    private void refreshSelect(RemoteViews rv,int viewId){
    	rv.setImageViewResource(R.id.iv_normal, R.drawable.widgetmode_rectangle_grey);
    	rv.setImageViewResource(R.id.iv_silent, R.drawable.widgetmode_rectangle_grey);
    	rv.setImageViewResource(R.id.iv_vibrate, R.drawable.widgetmode_rectangle_grey);
    	rv.setImageViewResource(R.id.iv_RwithV, R.drawable.widgetmode_rectangle_grey);
    	rv.setImageViewResource(viewId,R.drawable.widgetmode_rectangle_blue);
    }
}
