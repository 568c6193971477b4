/*
 * Plays an internet radio stream through the BASS native library and reports its state to the app
 * by broadcasts. onStartCommand reads the URLs, codec and server type from the intent and, only
 * when both URLs and a positive codec type are present, goes foreground and calls startStream.
 * startStream initialises BASS, creates the channel, polls the buffer every 50 ms until it can
 * play, and starts onLoadTitleSong, which reads the stream tags on a background task, refreshes
 * the notification and re-runs itself every 10 s. Phone-call listeners mute and restore the
 * volume, and onDestroy runs releasePlayer to tear everything down and free BASS.
 */
package com.ixlerio.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixlerio.radio.MainActivity;
import com.ixlerio.radio.R;
import com.ixlerio.radio.SplashActivity;
import com.ixlerio.radio.setting.SettingManager;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_AAC;
import com.ypyproductions.net.task.DBTask;
import com.ypyproductions.net.task.IDBTaskListener;
import com.ypyproductions.utils.ApplicationUtils;
import com.ypyproductions.utils.DBLog;
import com.ypyproductions.utils.StringUtils;

public class PlayerService extends Service implements IStreamConstants {
    public static final String TAG = "PlayerService";

    /**
     * Static, so it outlives a service instance; set in startStream to refuse a second start,
     * cleared in stopStream or when the stream can't be created.
     */
    public static boolean isStartedPlay = false;

    /**
     * BASS channel of the current stream; 0 means none, and every use on a channel is guarded by
     * that check.
     */
    private int               mChannelHandle;
    /**
     * Last non-empty title, shown again when a later poll finds none.
     */
    public String             mOldSong = "";
    /**
     * Title written by the background tag reader, then read in onPostExcute and put into the
     * notification's tap intent.
     */
    public String             mDataSong = "";
    private DBTask            mDoBaoTask;
    private Runnable          mUpdateRunnable;
    private Handler           mHandler = new Handler();
    /**
     * True while a call has muted the stream; the call-state listener raises the volume on idle
     * only when this is set.
     */
    protected boolean         isPauseStreaming = true;
    private NotificationManager mNotificationManager;
    private String            mPlayUrl;
    /**
     * Fallback notification text; overwritten by the start intent, which gives null when the extra
     * is absent.
     */
    private String            mDefaultInfo = "Wellcome to my radio";
    /**
     * Server type from the start intent, -1 if absent; it selects the tag parser and is not
     * checked before starting.
     */
    private int               mSourceStream;
    private String            mRootStreamUrl;
    private Runnable          mPlayRunnable;
    private int               mTypeStream;
    protected boolean       isAllowResuming;
    private OutgoingReceiver mOutgoingReceiver;
    private PhoneStateListener mPhoneStateListener;


    /**
     * Mutes by setting volume 0 instead of stopping, so the channel keeps buffering; the
     * phone-state listener restores volume 1 when the call state returns to idle.
     */
    public class OutgoingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBLog.d(TAG, "==============>cancel streaming");
            try {
                if (mChannelHandle != 0) {
                    isPauseStreaming = true;
                    setVolume(0F);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public PlayerService() {
        super();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // Extras are read again on each start command; a missing string gives null and a
                // missing int gives -1, which fails the type check below.
                mPlayUrl = intent.getStringExtra(KEY_URL_PLAY);
                mDefaultInfo = intent.getStringExtra(KEY_DEFAULT_INFO);
                mSourceStream = intent.getIntExtra(KEY_SOURCE_STREAM, -1);
                mRootStreamUrl = intent.getStringExtra(KEY_URL_ROOT_STREAM);
                mTypeStream = intent.getIntExtra(KEY_TYPE_STREAM, -1);
                DBLog.d(TAG, "=============>mTypeStream=" + mTypeStream);
                DBLog.d(TAG, "=============>mPlayUrl=" + mPlayUrl);
                DBLog.d(TAG, "=============>mRootStreamUrl=" + mRootStreamUrl);
                DBLog.d(TAG, "=============>mSourceStream=" + mSourceStream);
                if (!StringUtils.isEmptyString(mPlayUrl) && !StringUtils.isEmptyString(mRootStreamUrl) && mTypeStream > 0) {
                    // Goes foreground with a blank notification under the process id;
                    // createNotificationPlay later replaces it under NOTIFICATION_ID.
                    startForeground(android.os.Process.myPid(), new Notification());
                    startStream();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during start is reported to listeners as INTENT_EXCEPTION carrying
            // STATUS_ERROR.
            Intent exceptionIntent = new Intent(INTENT_EXCEPTION);
            exceptionIntent.putExtra(KEY_INFO, STATUS_ERROR);
            sendBroadcast(exceptionIntent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; playback is driven by start intents and torn down in
        // onDestroy.
        return null;
    }

    /**
     * Opens the default output device (-1) at 44100 Hz; on failure it only logs, and startStream
     * still goes on to create the stream.
     */
    public void onInitAudioDevice() {
        // init device
        if (!BASS.BASS_Init(-1, 44100, 0)) {
            // init failed, log and stop
            new Exception(TAG + " Can't initialize device").printStackTrace();
            return;
        }
        // process playlist URLs
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        // no pre-buffering on stream creation
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);
        // The AAC plugin is looked for in the app's native library directory; its handle is only
        // logged.
        String pluginPath = getApplicationInfo().nativeLibraryDir;
        DBLog.d(TAG, "=============>plugin path=" + pluginPath);
        // load aac plugin
        int plugin = BASS.BASS_PluginLoad(pluginPath + "/libbass_aac.so", 0);
        if (plugin != 0) {
            DBLog.d(TAG, "=============>plugin loaded");
        }

    }

    private void startStream() {
        if (isStartedPlay) {
            new Exception(TAG + " Streaming is playing").printStackTrace();
            return;
        }
        try {
            // Set before any work so that a re-entrant start is refused; it is cleared again only
            // when stream creation returns 0 or in stopStream.
            isStartedPlay = true;
            // init device
            onInitAudioDevice();
            // remove old stream
            if (mChannelHandle != 0) {
                // Frees a channel left from an earlier start on this service instance before a new
                // one is created.
                BASS.BASS_StreamFree(mChannelHandle);
            }
            // Buffer poll that runs on the main-thread handler and re-posts itself every 50 ms
            // until the stream is ready.
            mPlayRunnable  = new Runnable() {
                @Override
                public void run() {
                    // percentage of buffer
                    long progress = BASS.BASS_StreamGetFilePosition(mChannelHandle, BASS.BASS_FILEPOS_BUFFER) * 100 / BASS.BASS_StreamGetFilePosition(mChannelHandle, BASS.BASS_FILEPOS_END);
                    // Polling goes on only while at or below 75 percent and still connected, so a
                    // dropped connection also ends the poll and plays whatever is buffered.
                    if (progress <= MAX_PERCENT_BUFFERING &&
                        // still connected
                            BASS.BASS_StreamGetFilePosition(mChannelHandle, BASS.BASS_FILEPOS_CONNECTED) != 0)
                    {
                        Intent intent = new Intent(INTENT_BUFFERING);
                        intent.putExtra(KEY_INFO, String.valueOf(progress) + "%");
                        sendBroadcast(intent);
                        mHandler.postDelayed(this, 50);
                    } else {
                        // play after getting buffer
                        BASS.BASS_ChannelSetSync(mChannelHandle, BASS.BASS_SYNC_END, 0, mEndSync, 0);
                        BASS.BASS_ChannelPlay(mChannelHandle, false);

                        Intent intent = new Intent(INTENT_PLAY);
                        intent.putExtra(KEY_INFO, STATUS_PLAY);
                        sendBroadcast(intent);
                        // The incoming-call listener is registered only after playback has
                        // actually begun.
                        registerIncomingCall();
                    }
                }
            };
            if (mTypeStream == TYPE_STREAM_AAC) {
                // URL
                mChannelHandle = BASS_AAC.BASS_AAC_StreamCreateURL(mPlayUrl, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, null, 0);

            } else if (mTypeStream == TYPE_STREAM_MP3) {
                mChannelHandle = BASS.BASS_StreamCreateURL(mPlayUrl, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, null, 0);

            }
            DBLog.d(TAG, "=============>mChannelHandle=" + mChannelHandle);
            // Zero means stream creation failed; listeners get INTENT_EXCEPTION with STATUS_STOP,
            // and a later start is allowed.
            if (mChannelHandle == 0) {
                isStartedPlay = false;
                Intent intent = new Intent(INTENT_EXCEPTION);
                intent.putExtra(KEY_INFO, STATUS_STOP);
                sendBroadcast(intent);
                return;
            }
            // Cleared so that an idle call state does not change the volume unless a ringing call
            // muted it first.
            isPauseStreaming = false;
            mHandler.postDelayed(mPlayRunnable, 50);
            // The title loop starts at once and runs alongside the buffering poll.
            onLoadTitleSong();
            // Writes the system Wi-Fi sleep policy to never; if this throws, the catch below skips
            // registerOutgoingCall.
            Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            registerOutgoingCall();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void registerOutgoingCall() {
        try {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
            // The field holds only the latest receiver, and stopStream unregisters that one.
            mOutgoingReceiver = new OutgoingReceiver();
            registerReceiver(mOutgoingReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void registerIncomingCall() {
        // Ringing mutes and idle restores, but only when the stream was muted; the off-hook state
        // is ignored, so the mute lasts through the call.
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mChannelHandle != 0) {
                        isPauseStreaming = true;
                        setVolume(0F);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (mChannelHandle != 0 && isPauseStreaming) {
                        isPauseStreaming = false;
                        setVolume(1F);
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by BASS when the channel reaches its end; it only broadcasts and leaves isStartedPlay
     * set.
     */
    private BASS.SYNCPROC mEndSync        = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Intent intent = new Intent(INTENT_STOP);
            intent.putExtra(KEY_INFO, STATUS_STOP);
            sendBroadcast(intent);
        }
    };

    /**
     * Ends the session state and notifies listeners, but leaves freeing the BASS channel and
     * removing the handler callbacks to releasePlayer.
     */
    private void stopStream() {
        // Drops foreground status and removes its notification.
        stopForeground(true);
        try {

            DBLog.d(TAG, "===========>unregister outgoing call");
            if (mOutgoingReceiver != null) {
                unregisterReceiver(mOutgoingReceiver);
                mOutgoingReceiver = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            try {
                TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (mgr != null && mPhoneStateListener != null) {
                    mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both flags are reset so that a later start command can play again.
            isStartedPlay = false;
            isPauseStreaming = false;
            mNotificationManager.cancel(NOTIFICATION_ID);
            Intent intent = new Intent(INTENT_STOP);
            intent.putExtra(KEY_INFO, STATUS_STOP);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: stop and unregister first, then drop the title task, pending refresh and
     * buffering poll so none runs after BASS_Free.
     */
    private void releasePlayer() {
        try {
            // stop notification
            stopStream();
            stopForeground(true);
            if (mDoBaoTask != null) {
                mDoBaoTask.cancel(true);
                mDoBaoTask = null;
            }
            if (mUpdateRunnable != null) {
                mHandler.removeCallbacks(mUpdateRunnable);
                mUpdateRunnable = null;
            }
            if (mPlayRunnable != null) {
                mHandler.removeCallbacks(mPlayRunnable);
                mPlayRunnable = null;
            }
            // BASS is freed last, after nothing queued can touch the channel.
            onDestroyAudioDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public void onDestroyAudioDevice() {
        // Plugin handle 0 unloads all loaded plugins once the device is freed.
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
    }

    /**
     * Builds the song notification and makes it the foreground one; each 10 s refresh replaces it
     * under the same NOTIFICATION_ID.
     */
    public void createNotificationPlay(String mSong) {
        NotificationCompat.Builder mBuilder = createNotificationCompatBuilder(R.drawable.ic_launcher, getString(R.string.app_name), mSong);
        // set Intent
        Intent intent = null;
        // The tap target depends on the saved online setting: MainActivity in a new task,
        // otherwise SplashActivity with the current title and the SERVICE_SHOW_NOTIFICATION
        // action.
        if(SettingManager.getOnline(this)){
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else{
            /*start splash activity*/
            intent = new Intent(this, SplashActivity.class);
            intent.putExtra(KEY_DATA_SONG, mDataSong);
            intent.setAction(IStreamConstants.SERVICE_SHOW_NOTIFICATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // on each refresh.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // dismiss the notification when clicked
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        startForeground(PlayerService.NOTIFICATION_ID, notification);
    }

    public void onLoadTitleSong() {
        // When offline the service stops and returns without rescheduling, which ends the title
        // loop.
        if (!ApplicationUtils.isOnline(this)) {
            stopStream();
            return;
        }
        // Without a channel there are no tags to read, and the loop ends here too.
        if (mChannelHandle == 0) {
            return;
        }
        mDoBaoTask = new DBTask(new IDBTaskListener() {

            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                // A server type that is neither Shoutcast nor Icecast leaves mDataSong unchanged.
                if (mSourceStream == TYPE_SHOUT_CAST) {
                    String tags = (String) BASS.BASS_ChannelGetTags(mChannelHandle, BASS.BASS_TAG_META);
                    if (!StringUtils.isEmptyString(tags)) {
                        // Shoutcast metadata: StreamTitle='A - B'; gives "A - B"; 13 is the length
                        // of StreamTitle='. A title without its closing '; is skipped.
                        int start = tags.indexOf("StreamTitle='");
                        if (start >= 0) {
                            start += 13;
                            int end = tags.indexOf("';", start);
                            if (end >= 0) {
                                mDataSong = tags.substring(start, end);
                            }
                        }

                    }
                } else if (mSourceStream == TYPE_ICE_CAST) {
                    // Icecast tags come as key=value strings, matched without regard to case, e.g.
                    // ARTIST=X, TITLE=Y gives "X-Y" in either order.
                    String[] meta = (String[]) BASS.BASS_ChannelGetTags(mChannelHandle, BASS.BASS_TAG_OGG);
                    if (meta != null && meta.length > 0) {
                        // Cleared before the loop; a lone title gives "-Y" and a lone artist gives
                        // "X".
                        mDataSong = "";
                        for (String s : meta) {
                            if (s.regionMatches(true, 0, "artist=", 0, 7)) {
                                mDataSong = s.substring(7) + mDataSong;

                            } else if (s.regionMatches(true, 0, "title=", 0, 6)) {
                                mDataSong +="-" + s.substring(6);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPostExcute() {
                // With no title, or once playback has stopped, it shows the last known title,
                // falling back to the default info text.
                if (StringUtils.isEmptyString(mDataSong) || !isStartedPlay) {
                    String song1 = mOldSong;
                    if (StringUtils.isEmptyString(song1)) {
                        song1 = mDefaultInfo;
                    }
                    createNotificationPlay(song1);
                    Intent intent = new Intent(INTENT_UPDATE_SONG);
                    intent.putExtra(KEY_INFO, song1);
                    sendBroadcast(intent);
                } else {
                    // Kept so that later polls that return no tags still show this title.
                    mOldSong = mDataSong;
                    createNotificationPlay(mDataSong);
                    // update data song
                    Intent intent = new Intent(INTENT_UPDATE_SONG);
                    intent.putExtra(KEY_INFO, mDataSong);
                    sendBroadcast(intent);
                }
                // Rescheduled on both branches, so the loop runs every 10 s until it is offline,
                // has no channel or has its callback removed.
                scheduleUpdateSong();
            }

        });
        mDoBaoTask.execute();

    }


    // schedule update data song each 10s
    public void scheduleUpdateSong() {
        // A new runnable per call; the field keeps the newest so that releasePlayer can remove the
        // pending one.
        mUpdateRunnable = new Runnable() {

            @Override
            public void run() {
                onLoadTitleSong();

            }
        };
        mHandler.postDelayed(mUpdateRunnable, 10000);
    }

    public NotificationCompat.Builder createNotificationCompatBuilder(int icon, String contentTitle, String contentText) {
        return new NotificationCompat.Builder(this).setSmallIcon(icon).setContentTitle(contentTitle).setContentText(contentText);
    }

    /**
     * 0 mutes and 1 is full volume; it does nothing when no channel exists.
     */
    public void setVolume(float value) {
        if (mChannelHandle != 0) {
            BASS.BASS_ChannelSetAttribute(mChannelHandle, BASS.BASS_ATTRIB_VOL, value);
        }

    }
}
