/*
 * Stand-in for de.ankri.views.Switch (the "Switch backport" library, which no registry serves): the platform's
 * android.widget.Switch under the library's name, which already has every member the project calls.
 */
package de.ankri.views;

import android.content.Context;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }
}
