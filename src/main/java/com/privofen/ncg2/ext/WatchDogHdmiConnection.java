/*
 * Tracks whether an HDMI display is connected, using two sources: the HDMI_PLUGGED broadcast and
 * logcat lines from a fixed table of tags that report plug and unplug events. init registers the
 * broadcast receiver. The logcat thread's OnInitInThread parses the table into a
 * LogcatHdmiDetector and adds its tag filters to the logcat command. Both sources update
 * isHdmiConnected under a lock on this object, and they post the listener callback through a
 * Handler only when the state changes. release stops the thread, unregisters the receiver and
 * drops the context.
 */
package com.privofen.ncg2.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

class WatchDogHdmiConnection extends LogcatProcess {
	private LogcatHdmiDetector mLogcatHdmiDetector;

	private static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
	private static final String EXTRA_HDMI_PLUGGED_STATE = "state";

	private volatile boolean isHdmiConnected = false;
	private OnHdmiConnectionListener connectionListener = null;
	/**
	 * Created on the constructing thread, so the listener runs on that thread's looper; the
	 * runnable reads isHdmiConnected when it runs, so it reports the state current at that moment.
	 */
	private Handler notification_handler = new Handler();
	private Runnable notification_runnable = new Runnable() {
		@Override
		public void run() {
			if( connectionListener != null ) {
				connectionListener.onHdmiConnection( isHdmiConnected );
			}
		}
	};

	private BroadcastReceiver mHdmiPluggedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.compareTo(ACTION_HDMI_PLUGGED) == 0) {
				try {
					boolean oldState = isHdmiConnected;
					boolean newState = intent.getExtras().getBoolean(EXTRA_HDMI_PLUGGED_STATE);
					
					synchronized (WatchDogHdmiConnection.this) {
						if( isHdmiConnected != newState ) {
							isHdmiConnected = newState;
							sendNotification();
						}
					}

				} catch (Exception e) {
				}
			}
		}
	};

	private boolean compareToLogcatFilter(String line, String filter) {
		// For the filter "StatusBarPolicy:D", filter_begin is "StatusBarPolicy" and filter_end is
		// "D", so the line must begin with "D/StatusBarPolicy", as in logcat's brief format; this
		// needs a one-character priority after a colon.
		String filter_begin = filter.substring( 0, filter.length() - 2 );
		String filter_end = filter.substring( filter.length() - 1,  filter.length() );
		if( line.startsWith(filter_end + "/" + filter_begin)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean init(Context context) {
		if (!super.init(context)) {
			return false;
		}
		
		TextLog.init(context);
		
		// Relies on the context stored by super.init, because registerActionReceiver does nothing
		// when mContext is null.
		registerActionReceiver();

		return true;
	}

	private void registerActionReceiver() {
		if (mContext != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_HDMI_PLUGGED);
			mContext.registerReceiver(mHdmiPluggedReceiver, filter);
		}
	}

	private void unregisterActionReceiver() {
		if (mContext != null) {
			mContext.unregisterReceiver(mHdmiPluggedReceiver);
		}
	}
	
	@Override
	public boolean OnInitInThread() {
		readWdhcInfo();
		ArrayList<String> filters = mLogcatHdmiDetector.getFiltersForLogcatExecuteion(); 
		for(String filter : filters ) {
			addFilter( filter );
		}
		return true;
	}

	public void readWdhcInfo() {
		String[] temp = {
				"logFilter:StatusBarPolicy:D,c,onHdmiPlugIn Starting!,onHdmiPlugOut Starting!",
				"logFilter:StatusBar.DisplayController:D,c,onHdmiPlugIn Starting!,onHdmiPlugOut Starting!",
				"logFilter:SurfaceFlinger:D,c,setHdmiStatus(uint32_t) HDMI cable status = 1,setHdmiStatus(uint32_t) HDMI cable status = 0",
				"logFilter:AudioService:W,c, connected, disconnected",
				"logFilter:AudioService:V,c,_connected,_disconnected",
				"logFilter:HDMIService:I,e,HDMI connected and start out,REMOVE Event received and stop HDMI Out,LG-SU760",
				"logFilter:HDMIService:E,e,state = 1,state = 0",
				"logFilter:DisplayService:D,e,enableHDMIOutput(true),enableHDMIOutput(false),HTC_X515E",
				"logFilter:hdmid:D,c,sethdmistatus:1,sethdmistatus:0",
				"logFilter:HDMIService:E,e,HDMI_CABLE_CONNECTED,HDMI_CABLE_DISCONNECTED",
				"logFilter:hdmid:D,c,setHdmiStatus:1,setHdmiStatus:0",
				"logFilter:HDMIObserver:E,c, ACTION_HDMI_PLUG: state: 1 name:, ACTION_HDMI_PLUG: state: 0 name:",
		};
		
		mLogcatHdmiDetector = new LogcatHdmiDetector(temp);
	}

	@Override
	public void release() {
		super.release();
		unregisterActionReceiver();
		// Cleared last because both the superclass release, which resets the stored PID, and
		// unregisterActionReceiver use it.
		mContext = null;
	}

	public void setOnHdmiConnectionListener( OnHdmiConnectionListener listener ) {
		connectionListener = listener;
	}

	@Override
	public void OnLogcatData(String data) {
		if( data == null ) {
			return;
		}

		lg.o( data );

		synchronized (this) {

		boolean oldState = isHdmiConnected;
		
		// Only the opposite event is searched: while connected, only disconnection text is
		// checked, and while disconnected, only connection text.
		if( oldState == true ) {
			if( mLogcatHdmiDetector.match(data, false ) == true ) {
				isHdmiConnected = false;
			}
		} else {
			if( mLogcatHdmiDetector.match(data, true ) == true ) {
				isHdmiConnected = true;
			}
		}
		
		if( oldState != isHdmiConnected ) {
			sendNotification();
		}
		}
	}

	private void sendNotification() {
		notification_handler.post( notification_runnable );
	}
	
	public boolean isConnected() {
		return isHdmiConnected;
	}

	class LogcatHdmiDetector {
		class LogcatFilterForHdmiDetect {
			String  logcatFilter;
			int findTextMethod;
			String connectionText;
			String disconnectionText;
		}

		private ArrayList<LogcatFilterForHdmiDetect> mLogcatFiltersForHdmiDetect =
				new ArrayList<LogcatHdmiDetector.LogcatFilterForHdmiDetect>();

		public LogcatHdmiDetector( String[] filterLines ) {
			for( int i = 0 ; i < filterLines.length ; i++ ) {
				String line = filterLines[i]; 
				if( line.startsWith("logFilter:") ) {
					// Strips the 10-character "logFilter:" prefix and splits on commas without
					// trimming. For the first AudioService row the items are "AudioService:W",
					// "c", " connected" and " disconnected", with the leading spaces kept. Rows
					// with fewer than four items are skipped, and items after the fourth are
					// ignored.
					String[] items = line.substring(10).split(",");
					if( items.length >= 4 ) {
						LogcatFilterForHdmiDetect item = new LogcatFilterForHdmiDetect();

						item.logcatFilter = items[0];
						// Only the first character counts; it is stored as its char code, which
						// the switch in match compares with 'e', 'c' and 's'.
						item.findTextMethod = items[1].charAt(0);
						item.connectionText = items[2];
						item.disconnectionText = items[3];

						this.mLogcatFiltersForHdmiDetect.add(item);
					}
				}
			}
		}

		public ArrayList<String> getFiltersForLogcatExecuteion() {
			ArrayList<String> ret = new ArrayList<String>();
			for( LogcatFilterForHdmiDetect item : this.mLogcatFiltersForHdmiDetect ) {
				ret.add(item.logcatFilter);
			}
			// "*:S" silences every tag not listed, so logcat emits only lines from the table's
			// tags at or above their priorities.
			ret.add("*:S");
			return ret;
		}
		
		public boolean match( String text, boolean isConnectionEvent ) {
			boolean findThis = false;
			int n = 0;
			// Text is the whole logcat line. The first entry whose text and tag both match is used.
			for( n = 0 ; n < this.mLogcatFiltersForHdmiDetect.size() ; n++ ) {
				LogcatFilterForHdmiDetect item = this.mLogcatFiltersForHdmiDetect.get(n);
				String pattern = null;
				if( isConnectionEvent ) {
					pattern = item.connectionText;
				} else {
					pattern = item.disconnectionText;
				}
				switch( item.findTextMethod ) {
				case 'e': // ends with
					findThis = text.endsWith(pattern);
					break;
				case 'c':
					findThis = text.contains(pattern);
					break;
				case 's':
					findThis = text.startsWith(pattern);
					break;
				// Any other method letter requires the whole line to equal the pattern.
				default:
					if( text.compareTo(pattern) == 0 ) {
						findThis = true;
					} else {
						findThis = false;
					}
				}

				// A text hit alone is not enough: the line must also come from the entry's tag and
				// priority, so a line that contains " connected" but comes from another tag does
				// not match.
				findThis = findThis && WatchDogHdmiConnection.this.compareToLogcatFilter(text, item.logcatFilter );
				if( findThis ) {
					break;
				}
			}

			if( findThis ) {
				LogcatFilterForHdmiDetect item = this.mLogcatFiltersForHdmiDetect.get(n);
				findThis = WatchDogHdmiConnection.this.compareToLogcatFilter(text, item.logcatFilter );
			}
			
			return findThis;
		}
	}
}
