/*
 * Tracks the cellular signal level through a PhoneStateListener and reads the Wi-Fi level on
 * demand. startMonitoringLteLevel must run first, because it stores the context that getWifiLevel
 * also uses.
 */
package tutoring.app.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class NetworkTool {
    private static Context context;
    /**
     * Stays -1 until the first signal-strength callback arrives.
     */
    private static int lteLevel = -1;

    public static void startMonitoringLteLevel(Context _context) {
        context = _context;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }


    public static int getWifiLevel() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiRssi = wifiManager.getConnectionInfo().getRssi();
        // calculateSignalLevel with 4 levels maps the RSSI to a value from 0 through 3.
        return WifiManager.calculateSignalLevel(wifiRssi, 4);
    }

    public static int getLteLevel() {
        return lteLevel;
    }

	/* PhoneStateListener: Listening to various states of mobile phone */
    private static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int level;

            try {
                Class<?> SignalStrengthClass = signalStrength.getClass();
                // getDeclaredMethod does not search superclasses, so a runtime subclass without
                // its own getLevel ends in the catch. Any other reflection failure does the same,
                // and the level is then set to 4.
                Method method = SignalStrengthClass.getDeclaredMethod("getLevel");
                level = (Integer)method.invoke(signalStrength);
            } catch(Exception e) {
                level = 4;
            }

            lteLevel = level;
        }
    }
}
