/*
 * Static GCM settings: sender project ID, message server URL and shared task flag.
 */
package com.garnodor.zendator2.c2dm;

public class GCMSettings {
    public static String PROJECT_ID = "YOUR_GCM_SENDER_ID";

    public static String MESSAGE_SERVER_URL = "http://api.service.example/inf/set_regid.php";

    public static boolean TASK_FLAG;
}
