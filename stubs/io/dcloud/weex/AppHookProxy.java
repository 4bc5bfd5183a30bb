// Stand-in for the app runtime's hook that it calls at app start, which the runtime brings; no
// registry serves it.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
