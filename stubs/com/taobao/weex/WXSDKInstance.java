// Stand-in for the Weex engine's page instance, which the app runtime brings; no registry serves
// it. Only the members this plug-in uses.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    /** The Activity that shows the page. */
    public Context getContext() {
        return context;
    }
}
