/*
 * Exposes start, pause, resume, stop and getStatus to script through the Weex bridge, drives the
 * shared AudioRecorder singleton, and reports back through callbacks kept alive so they can fire
 * many times. start copies the options into fields, checks the record permission and prepares the
 * recorder output. It then either starts the nested houtaiService, whose onStartCommand calls back
 * into the private start, or calls that start directly. The private start shows the foreground
 * notification when the service is used, begins recording with a listener that stores the latest
 * decibel, and schedules a one-second runnable that reports progress to the start callback. pause
 * and stop cancel that runnable and take the WAV result from the recorder's listener, while the
 * static _default lets the service reach this module's settings.
 */
package uni.dcloud.io;

import static android.Manifest.permission.RECORD_AUDIO;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.PandoraEntry;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uni.dcloud.io.uniplugin_KJ_VideoThumbnail.R;

public class KJ_AudioModule extends WXModule {
    
    /**
     * Kept from the latest start call, because the timer runnable and the permission retry both
     * report through it after start has returned.
     */
    JSCallback startCallback;
    JSONObject startDic;
    /**
     * Elapsed-second counter sent by the timer. A fresh start resets it to 1, but a start or
     * resume while paused keeps it, so counting goes on where it stopped.
     */
    int second = 1;
    /**
     * Latest decibel value written by the record listener and read by the timer and the failure
     * results; nothing resets it between recordings.
     */
    double _decibel = 0;
    /**
     * Chooses whether recording starts through houtaiService with a foreground notification or
     * directly. houtaiService reads this and the notification fields below through _default.
     */
    boolean isService = true;
    String notificationID = "KJ-Audio";
    String notificationName = "主服务";
    String notificationTitle = "录音服务";
    String notificationText = "运行中...";
    boolean isSetNotificationVibrate = false;
    boolean isSetNotificationSound = true;
    
    /**
     * 开始录制音频
     *
     * @param startDic 参数 {
     *                 filePath:你设置的文件路径,
     *                 format:默认wac(当前支持wav),
     *                 sampleRate:默认44100,
     *                 numberOfChannels:默认2,
     *                 notificationID:设置通知栏ID,
     *                 notificationName:设置通知栏名字,
     *                 notificationTitle:设置通知栏标题默认（录音服务）,
     *                 notificationText:设置通知栏内容默认（运行中...）,
     *                 isSetNotificationVibrate:设置通知栏是否振动,
     *                 isService:默认是true使用系统服务可以开启系统通知栏需要提醒 如果要真正的在后台录制建议true
     *                 isRequestPermissions:询问时是否请求权限,
     *                 }
     * @param start    { result: boolean,error: error, second: int,decibel: float }
     */
    @JSMethod(uiThread = true)
    public void start(JSONObject startDic,JSCallback start){
        // Publishes this module to houtaiService, which is created by the system and has no other
        // way to reach these settings or the private start.
        _default = this;
        this.startDic = startDic;
        this.startCallback = start;
        String filePath = null;
        String format = "wac";
        int sampleRate = 44100;
        int numberOfChannels = 2;
        // A missing key keeps its default. A value of another type throws and leaves the keys
        // after it at their defaults.
        try {
            filePath = (String)startDic.get("filePath");
            format = (String)startDic.getOrDefault("format", format);
            sampleRate = (int)startDic.getOrDefault("sampleRate", sampleRate);
            numberOfChannels = (int)startDic.getOrDefault("numberOfChannels", numberOfChannels);
        } catch (Exception e){
        }
        // Each optional key has its own try so one bad value doesn't skip the rest. A missing
        // key keeps the current field value, including one left from an earlier call.
        try {
            isService = (Boolean)startDic.get("isService");
        } catch (Exception e){
        }
        try {
            notificationID = (String)startDic.getOrDefault("notificationID", notificationID);
        } catch (Exception e){
        }
        try {
            notificationName = (String)startDic.getOrDefault("notificationName", notificationName);
        } catch (Exception e){
        }
        try {
            notificationTitle = (String)startDic.getOrDefault("notificationTitle", notificationTitle);
        } catch (Exception e){
        }
        try {
            notificationText = (String)startDic.getOrDefault("notificationText", notificationText);
        } catch (Exception e){
        }
        try {
            isSetNotificationVibrate = (Boolean)startDic.get("isSetNotificationVibrate");
        } catch (Exception e){
        }
        // Defaults to true: a missing key makes the Boolean unboxing throw, so the default
        // survives.
        boolean isRequestPermissions = true;
        try {
            isRequestPermissions = (Boolean)startDic.get("isRequestPermissions");
        } catch (Exception e){
        }
        // Without the permission the call fails at once. If a request is made and granted,
        // onRequestPermissionsResult repeats this call with the saved dictionary and callback, so
        // the same callback can first get a failure and later the progress reports.
        if (ContextCompat.checkSelfPermission(this.mWXSDKInstance.getContext(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            if (isRequestPermissions) {
                // The cast needs the Weex instance context to be an Activity; if it is not, the
                // exception escapes this method.
                ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(), new String[]{RECORD_AUDIO}, 100);
            }
            JSONObject result = new JSONObject();
            result.put("result", false);
            result.put("error", "没有 RECORD_AUDIO 权限");
            result.put("second", 0);
            result.put("decibel", _decibel);
            startCallback.invokeAndKeepAlive(result);
            return;
        }
        try {
            audioRecorder = AudioRecorder.getInstance();
            // Example: pausing after the tick that reported 5 leaves second at 6, and starting
            // again while paused goes on from 6. Any other status starts the count again at 1.
            if (audioRecorder.getStatus() != AudioRecorder.Status.STATUS_PAUSE){
                second = 1;
            }
            // The name is the local time to the second, so with filePath "/a" and format "wav" the
            // path is "/a/" plus 14 digits plus ".wav". Two starts within the same second produce
            // the same name.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
            String fileName = simpleDateFormat.format(new Date());
            // Only pause and stop read this full path, to measure the duration and return it; the
            // recorder gets the parts separately.
            filePathName = filePath + "/" + fileName + "." + format;
            audioRecorder.createDefaultAudio(filePath,fileName,format,sampleRate,numberOfChannels);
            // Any exception from preparing the recorder or starting the service is returned
            // through the start callback with second 0.
            startService();
        } catch (Exception e){
            Log.e("e", e.getMessage() + "");
            JSONObject result = new JSONObject();
            result.put("result", false);
            result.put("error", e.getMessage());
            result.put("second", 0);
            result.put("decibel", _decibel);
            startCallback.invokeAndKeepAlive(result);
        }
    }
    
    /**
     * With the service, recording begins only when the system runs onStartCommand, which calls
     * start; without it, start runs at once on this thread.
     */
    private void startService(){
        if (isService){
            Intent intent = new Intent(CallBack.getInstance().application, houtaiService.class);
            CallBack.getInstance().application.startService(intent);
        } else {
            start();
        }
    }
    /**
     * Shared by the service path and resume. showNotification needs houtaiService.service, which
     * onCreate sets before onStartCommand runs.
     */
    private void start(){
        if (isService){
            houtaiService.service.showNotification();
        }
        // A new listener is passed on every start; of the raw data it receives, only the decibel
        // value is kept.
        AudioRecorder.getInstance().startRecord(new RecordStreamListener() {
            @Override
            public void recordOfByte(double decibel, int startIndex, byte[] dbuff, int cursize, int nwrite) {
                //这是录制的原始数据 decibel:当前分贝
                _decibel = decibel;
            }
        });
        // The first report comes one second after recording begins.
        handler.postDelayed(runnable, 1000);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 is the one used by the request in start. The retry runs the whole start again,
        // including the permission check.
        if (requestCode == 100){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                start(this.startDic,this.startCallback);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * 暂停录制
     * @param pause { result: boolean,error: error, filePathName: '目录+名字'}
     */
    @JSMethod(uiThread = true)
    public void pause(JSCallback pause){
        boolean result = true;
        String error = "";
        try {
            // The listener reports whether the WAV was written.
            AudioRecorder.getInstance().pauseRecord(new AudioRecorder.PCMToWAVListener() {
                @Override
                public void callBack(boolean b) {
                    if (b){
                        JSONObject object = new JSONObject();
                        object.put("result", b);
                        object.put("error", "");
                        int duration = 0;
                        try {
                            // Duration is read by preparing a MediaPlayer on the written file and
                            // truncated to whole seconds, so 2500 ms gives 2. An IOException
                            // leaves it at 0 but still reports success.
                            MediaPlayer mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(filePathName);
                            mediaPlayer.prepare();
                            duration = mediaPlayer.getDuration() / 1000;
                            mediaPlayer.release();
                            Log.e("duration", duration + "");
                        } catch (IOException e){
                        }
                        object.put("filePathName",filePathName);
                        object.put("duration", duration);
                        pause.invokeAndKeepAlive(object);
                    } else {
                        JSONObject object = new JSONObject();
                        object.put("result", b);
                        object.put("error", "WAV 文件写入失败");
                        object.put("filePathName", "");
                        object.put("duration", 0);
                        pause.invokeAndKeepAlive(object);
                    }
                }
            });
            // Stops the per-second reports; second keeps its value so a resume continues the
            // count.
            handler.removeCallbacks(runnable);
			if (isService){
                // Removes the notification and the foreground state, but the service keeps running
                // so resume can show the notification again.
                houtaiService.service.onClearNotify();
            }
        } catch (Exception e){
            result = false;
            error = e.getMessage();
        }
        // Only a synchronous failure is reported here. The WAV's result comes from the listener above.
        if (result == false) {
            JSONObject object = new JSONObject();
            object.put("result", result);
            object.put("error", error);
            if (result){
                object.put("filePathName", this.filePathName);
            } else {
                object.put("filePathName", "");
            }
            
            object.put("duration", 0);
            pause.invokeAndKeepAlive(object);
        }
    }
    
    /**
     * 获取状态
     * @param status 状态 AudioRecorder.Status
     */
    @JSMethod(uiThread = true)
    public void getStatus(JSCallback status){
        // The enum value is put into the result as is.
        AudioRecorder.Status result = AudioRecorder.getInstance().getStatus();
        JSONObject data = new JSONObject();
        data.put("result", result);
        status.invokeAndKeepAlive(data);
    }
    
    /**
     * 恢复录制
     * @param resume { result: boolean,error: error }
     */
    @JSMethod(uiThread = true)
    public void resume(JSCallback resume){
        boolean result = true;
        String error = "";
        try {
            // Reuses the private start: the notification is shown again when isService is set,
            // recording starts with a new listener, and the timer is scheduled. It skips
            // startService and relies on the service instance left from the earlier start.
            this.start();
        } catch (Exception e){
            result = false;
            error = e.getMessage();
        }
        // Checked after start has run, so when the recorder was never started this message
        // replaces any exception message.
        if (AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_NO_READY || AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_READY){
            result = false;
            error = "录音尚未开始";
        }
        JSONObject object = new JSONObject();
        object.put("result", result);
        object.put("error", error);
        object.put("filePathName", "");
        object.put("duration", 0);
        resume.invokeAndKeepAlive(object);
    }
    
    /**
     * 停止录制
     * @param stop { result: boolean,error: error }
     */
    @JSMethod(uiThread = true)
    public void stop(JSCallback stop){
        boolean result = true;
        String error = "";
        try {
            AudioRecorder.getInstance().stopRecord(new AudioRecorder.PCMToWAVListener() {
                @Override
                public void callBack(boolean b) {
                    // The callback may be null here; every report is guarded so that nothing is
                    // sent then.
                    if (b && stop != null){
                        JSONObject object = new JSONObject();
                        object.put("result", b);
                        object.put("error", "");
                        int duration = 0;
                        try {
                            MediaPlayer mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(filePathName);
                            mediaPlayer.prepare();
                            duration = mediaPlayer.getDuration() / 1000;
                            mediaPlayer.release();
                            Log.e("duration", duration + "");
                        } catch (IOException e){
                        }
                        object.put("filePathName",filePathName);
                        object.put("duration",duration);
                        stop.invokeAndKeepAlive(object);
                    } else if (stop != null){
                        JSONObject object = new JSONObject();
                        object.put("result", b);
                        object.put("error", "WAV 文件写入失败");
                        object.put("filePathName", "");
                        object.put("duration", 0);
                        stop.invokeAndKeepAlive(object);
                    }
                }
            });
            handler.removeCallbacks(runnable);
			if (isService){
                houtaiService.service.onClearNotify();
                // Ends the service after dropping its foreground state. A later start goes through
                // startService again, and a new instance replaces houtaiService.service in
                // onCreate.
                houtaiService.service.stopSelf();
            }
        } catch (Exception e){
            result = false;
            error = e.getMessage();
        }
        if (result == false && stop != null) {
            JSONObject object = new JSONObject();
            object.put("result", result);
            object.put("error", error);
            if (result){
                object.put("filePathName", this.filePathName);
            } else {
                object.put("filePathName", "");
            }
            object.put("duration", 0);
            stop.invokeAndKeepAlive(object);
        }
    }
    
    
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the module, and the runnable runs there.
     */
    Handler handler = new Handler();
    /**
     * Each tick sends one progress report and reschedules itself 1000 ms later until pause or stop
     * removes it. Ticks at 1 s, 2 s and 3 s report second 1, 2 and 3.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            JSONObject object = new JSONObject();
            object.put("result", true);
            object.put("error", "");
            object.put("second", second);
            object.put("decibel", _decibel);
            // Needs startCallback to be set, which only start does.
            startCallback.invokeAndKeepAlive(object);
            second ++;
            handler.postDelayed(this,1000);
        }
    };
    
    
    /**
     * The module on which start last ran; static so the service can find it.
     */
    private static KJ_AudioModule _default;
    AudioRecorder audioRecorder;
    String filePathName;
    
    /**
     * Foreground service that keeps recording alive while the app is in the background and owns
     * the recording notification.
     */
    public static class houtaiService extends Service {

        /**
         * Static access point used by the module; it is null until the system has created the
         * service.
         */
        public static houtaiService service;
        
        public void onClearNotify() {
            // Passing true also removes the notification that startForeground posted.
            stopForeground(true);
        }

        public void showNotification () {
            String CHANNEL_ONE_ID = _default.notificationID;
            String CHANNEL_ONE_NAME = _default.notificationName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CHANNEL_ONE_ID != null && CHANNEL_ONE_NAME != null){
                NotificationManager notificationManager = (NotificationManager) CallBack.getInstance().application.getSystemService(NOTIFICATION_SERVICE);
                // The channel is created on each call. Once a channel with this ID exists, Android
                // keeps its importance and vibration settings, so a later change of
                // isSetNotificationVibrate does not reach an existing channel.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); //定义通知如何出现在锁定屏幕上
                if (_default.isSetNotificationVibrate == false) {
                    //禁用通知振动
                    notificationChannel.enableVibration(false);
                    notificationChannel.setVibrationPattern(new long[]{0});
                } else {
                    //启用通知振动
                    notificationChannel.enableVibration(true);
                    // The pattern alternates off and on times in ms: wait 1000, vibrate 500, wait
                    // 1000.
                    notificationChannel.setVibrationPattern(new long[]{1000, 500, 1000});
                }
                
                notificationManager.createNotificationChannel(notificationChannel);//创建通知频道
            }
            Notification.Builder builder = new Notification.Builder(CallBack.getInstance().application);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CHANNEL_ONE_ID != null){
                builder.setChannelId(CHANNEL_ONE_ID);
            }
            if(_default.notificationTitle != null){
                builder.setContentTitle(_default.notificationTitle);//设置通知栏标题
            }
            if (_default.notificationText != null) {
                builder.setContentText(_default.notificationText);//设置通知栏内容
            }
            // Builder vibration only applies below API 26; from API 26 the channel settings above
            // govern it.
            if (_default.isSetNotificationVibrate == false) {
                builder.setVibrate(new long[]{0});//禁用振动通知
            } else {
                builder.setVibrate(new long[]{1000, 500, 1000});//启用振动通知
            }
            builder.setWhen(System.currentTimeMillis());//设置通知时间
            builder.setSmallIcon(R.drawable.kj_audio_push_small);//设置小图标
            builder.setLargeIcon(BitmapFactory.decodeResource(CallBack.getInstance().application.getResources(), R.drawable.kj_audio_push));//从资源中解码大图标
            // Tapping the notification opens the app's PandoraEntry activity.
            Intent intent1 = new Intent(CallBack.getInstance().application, PandoraEntry.class);
            PendingIntent pendingIntent1 = PendingIntent.getActivity(CallBack.getInstance().application, 0, intent1, 0);
            builder.setContentIntent(pendingIntent1); //设置这条通知的PendingIntent
            Notification notification = builder.build(); //创建通知并且返回Notification对象
            // Notification ID 1 is fixed, so repeated calls replace the same notification rather
            // than adding more.
            startForeground(1, notification); //将服务设置为前台服务
        }
        
        @Override
        public void onCreate() {
            super.onCreate();
            // Set before onStartCommand runs, which lets start call showNotification on this
            // instance.
            service = this;
        }

        @Override
        public IBinder onBind(Intent intent) { //重写onBind方法是为了配合bindService的调用
            Log.e("houtaiService", "onBind");
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) { //重写onStartCommand方法是为了配合startService的调用
            Log.e("houtaiService", "onStartCommand");
			// Every start command begins recording again, but a sticky restart after the process
			// died has no module to record for.
			if (_default != null){
				_default.start();
			} else {
				stopSelf();
			}
            // START_STICKY asks the system to recreate the service after it is killed, which is
            // the case handled by the null check above.
            return START_STICKY;
        }
    }
}
