/*
 * Eagerly built singleton with a public mutable field, so any caller of getInstance sees whichever
 * Application was stored last, or null before that.
 */
package uni.dcloud.io;

import android.app.Application;

/**
 * Holds the Application that KJ_Audio_AppProxy receives at app start, for the module and its
 * service.
 */
public class CallBack {
    private static final CallBack instance = new CallBack();

    public Application application;

    public static CallBack getInstance() {
        return instance;
    }
}
