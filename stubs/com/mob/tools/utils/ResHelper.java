// Stand-in for the outside library's ResHelper (no registry serves it): finds the app's string
// resources by name.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

    /** The id of the named string, 0 where the app has none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
