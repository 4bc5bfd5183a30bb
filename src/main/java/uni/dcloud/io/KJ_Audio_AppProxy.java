/*
 * Hands the Application from the app-start hook to the CallBack singleton, where the audio module
 * reads it.
 */
package uni.dcloud.io;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class KJ_Audio_AppProxy implements AppHookProxy {
    /**
     * 获取到Application引用，这里可以做一些sdk初始化操作哦
     */
    @Override
    public void onCreate(Application application) {
        CallBack.getInstance().application = application;
    }
}
