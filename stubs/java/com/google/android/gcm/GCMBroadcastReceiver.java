// Stand-in for the old GCM client library's receiver (not served): hands each GCM intent (RECEIVE, REGISTRATION)
// on to the app's GCMBaseIntentService, the service of this package that extends it.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        try {
            for (ServiceInfo service : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                    return service.name;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return context.getPackageName() + ".GCMIntentService";
    }
}
