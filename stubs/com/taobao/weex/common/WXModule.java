// Stand-in for the Weex engine's module base class, which the app runtime brings; no registry
// serves it. Only the members this plug-in uses.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** The page instance that the runtime hands to each module it makes. */
    public WXSDKInstance mWXSDKInstance;

    /** The runtime passes an Activity's permission result on to its modules. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
