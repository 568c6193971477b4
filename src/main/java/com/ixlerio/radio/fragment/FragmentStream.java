/*
 * Drives the radio player screen: a play/stop button, a volume bar, a status line and a song line.
 * Play and stop go through PlayerService, which is started or stopped with intents carrying the
 * stream settings from the constants. The service reports back through broadcasts, which
 * PlayerBroadcast turns into updateSong calls. The static PlayerService.isStartedPlay decides
 * whether a tap plays or stops. isAllowPressPlay blocks taps from the moment play is requested
 * until the service answers.
 */
package com.ixlerio.radio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerio.radio.MainActivity;
import com.ixlerio.radio.R;
import com.ixlerio.radio.constanst.IMyRadiosConstants;
import com.ixlerio.stream.IStreamConstants;
import com.ixlerio.stream.PlayerService;
import com.ypyproductions.abtractclass.fragment.DBFragment;
import com.ypyproductions.net.task.IDBConstantURL;
import com.ypyproductions.utils.ApplicationUtils;
import com.ypyproductions.utils.StringUtils;

public class FragmentStream extends DBFragment implements IMyRadiosConstants,
		IStreamConstants,IDBConstantURL {
	public static final String TAG = FragmentStream.class.getSimpleName();
	private TextView mTvStatus, mTvSongs;
	private Button mBtnPlay;
	private MainActivity mContext;
	private PlayerBroadcast mPlayerBroadcast;
	private Handler mUIHandler = new Handler();
	private SeekBar mSeekBar;
	private AudioManager mAudioManager;
	/**
	 * Cleared when a play request is sent and set again by the service's play, stop or error
	 * broadcast, so taps made while the stream is still connecting are ignored.
	 */
	private boolean isAllowPressPlay = true;

	@Override
	public View onInflateLayout(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stream, container, false);
	}

	@Override
	public void findView() {
		mContext = (MainActivity) getActivity();
		mTvStatus = (TextView) mRootView.findViewById(R.id.tv_status);
		mTvSongs = (TextView) mRootView.findViewById(R.id.tv_song);
		mBtnPlay = (Button) mRootView.findViewById(R.id.btn_play);
		mSeekBar = (SeekBar) mRootView.findViewById(R.id.seek_volumne);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if (fromUser) {
					setVolume(progress);
				}
			}
		});

		// Only the user's changes are written back: the shown percent is truncated, and writing it
		// back would lower the stream volume.
		updateVolume();
		mBtnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onActionPlay();
			}
		});
		mTvStatus.setText("");
		mTvSongs.setText("");
		// If the service is already playing when the view is built, the pause state is shown;
		// otherwise playback starts at once.
		if (PlayerService.isStartedPlay) {
			updateSong("Stop",
					String.format(FORMAT_INFO_STATE, "radio.example"), "");
		} else {
			onActionPlay();
		}
	}
	
	private void updateVolume() {
		// Maps the system level onto 0 to 100: level 7 of 15 gives 46.67, truncated to 46.
		int curVolume = (int) ((100.0f * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mSeekBar.setProgress(curVolume);
	}

	public void onActionPlay() {
		if (!isAllowPressPlay) {
			return;
		}
		// When offline, the no-connection dialog is shown and the play state is left unchanged.
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(MainActivity.DIALOG_NO_CONNECTION);
			return;
		}
		// The service's static flag, not this screen, decides whether a tap plays or stops.
		if (!PlayerService.isStartedPlay) {
			isAllowPressPlay = false;
			mBtnPlay.setBackgroundResource(R.drawable.icon_pause);
			onPlayStream();
		} else {
			isAllowPressPlay = true;
			mBtnPlay.setBackgroundResource(R.drawable.icon_play);
			onStopStream();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mContext is null until findView has run. When offline, the service is stopped and no
		// receiver is registered.
		if (mContext != null) {
			if (!ApplicationUtils.isOnline(mContext)) {
				mContext.showDialogFragment(MainActivity.DIALOG_NO_CONNECTION);
				Intent intent = new Intent(mContext, PlayerService.class);
				mContext.stopService(intent);
				return;
			}
			registerBroadcastReceiver();
		}
	}

	public void registerBroadcastReceiver() {
		// Registering at most once keeps repeated resumes from adding duplicate receivers.
		if (mPlayerBroadcast != null) {
			return;
		}
		mPlayerBroadcast = new PlayerBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_EXCEPTION);
		intentFilter.addAction(INTENT_PLAY);
		intentFilter.addAction(INTENT_STOP);
		intentFilter.addAction(INTENT_BUFFERING);
		intentFilter.addAction(INTENT_UPDATE_SONG);
		mContext.registerReceiver(mPlayerBroadcast, intentFilter);
	}
	
	
	public void setVolume(int percent){
		// The reverse of updateVolume: 46 percent of a maximum of 15 gives 6.9, which is set as
		// level 6.
		double position = percent / 100.0 * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)position, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	public void onPlayStream() {
		// Only MP3 or AAC, in any letter case, is accepted. Any other stream type shows a toast,
		// stops the service and resets the button.
		if (StringUtils.isEmptyString(TYPE_AUDIO_STREAM)
				|| (!TYPE_AUDIO_STREAM.equalsIgnoreCase("MP3") && !TYPE_AUDIO_STREAM
						.equalsIgnoreCase("AAC"))) {
			mContext.showToast("Please enter TYPE_SOURCE_STREAM from IMyRadiosConstants.java.Please note that : TYPE_SOURCE_STREAM is only MP3 or AAC");
			onStopStream();
			mBtnPlay.setBackgroundResource(R.drawable.icon_play);
			return;
		}
		Intent intent = new Intent(mContext, PlayerService.class);
		intent.putExtra(KEY_URL_PLAY, URL_STREAM);
		intent.putExtra(KEY_URL_ROOT_STREAM, URL_ROOT_STREAM);
		// A source other than Shoutcast or Icecast sends no KEY_SOURCE_STREAM.
		if (TYPE_AUDIO_STREAM.equalsIgnoreCase("MP3")) {
			intent.putExtra(KEY_TYPE_STREAM, TYPE_STREAM_MP3);
		} else if (TYPE_AUDIO_STREAM.equalsIgnoreCase("AAC")) {
			intent.putExtra(KEY_TYPE_STREAM, TYPE_STREAM_AAC);
		}

		if (TYPE_SOURCE_STREAM.equalsIgnoreCase("Shoutcast")) {
			intent.putExtra(KEY_SOURCE_STREAM, TYPE_SHOUT_CAST);
		} else if (TYPE_SOURCE_STREAM.equalsIgnoreCase("Icecast")) {
			intent.putExtra(KEY_SOURCE_STREAM, TYPE_ICE_CAST);
		}
		// The default info text is the format_info_default string filled in with the app name.
		intent.putExtra(
				KEY_DEFAULT_INFO,
				String.format(getString(R.string.format_info_default),
						getString(R.string.app_name)));
		mContext.startService(intent);
	}

	public void onStopStream() {
		// Clears the song line and shows the stop status at once, without waiting for the
		// service's stop broadcast.
		mTvSongs.setText("");
		mTvStatus.setText(String.format(FORMAT_INFO_STATE, STATUS_STOP));
		Intent intent = new Intent(mContext, PlayerService.class);
		mContext.stopService(intent);
	}

	public void updateSong(final String statusBt, final String status,
			final String songTitle) {
		// Posted to a handler bound to the looper of the thread that created the fragment, so
		// callers such as the receiver update views through it. "Stop" means playing and shows the
		// pause icon; any other value shows the play icon.
		mUIHandler.post(new Runnable() {
			public void run() {
				if (statusBt.equals("Stop")) {
					mBtnPlay.setBackgroundResource(R.drawable.icon_pause);
				} else {
					mBtnPlay.setBackgroundResource(R.drawable.icon_play);
				}
				mTvSongs.setText(songTitle);
				mTvStatus.setText(status);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending updates are dropped so that no posted runnable touches views after destruction.
		mUIHandler.removeCallbacksAndMessages(null);
		if (mPlayerBroadcast != null) {
			mContext.unregisterReceiver(mPlayerBroadcast);
			mPlayerBroadcast = null;
		}
	}

	private class PlayerBroadcast extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// A missing action or KEY_INFO extra raises an exception, which the catch below only
			// logs.
			try {
				String action = intent.getAction();
				if (action.equals(INTENT_PLAY)) {
					isAllowPressPlay = true;
					String info = intent.getStringExtra(KEY_INFO);
					updateSong("Stop", String.format(FORMAT_INFO_STATE, info), "");
				} else if (action.equals(INTENT_STOP)) {
					String info = intent.getStringExtra(KEY_INFO);
					updateSong("radio.example",
							String.format(FORMAT_INFO_STATE, info), "");
					isAllowPressPlay = true;
					// Stop and error both re-enable taps and also stop the service from this side.
					Intent service = new Intent(mContext, PlayerService.class);
					mContext.stopService(service);
				} else if (action.equals(INTENT_EXCEPTION)) {
					String info = intent.getStringExtra(KEY_INFO);
					updateSong("radio.example",
							String.format(FORMAT_INFO_STATE, info), "");
					isAllowPressPlay = true;
					mContext.showToast(R.string.title_channel_error);
					Intent service = new Intent(mContext, PlayerService.class);
					mContext.stopService(service);
				} else if (action.equals(INTENT_UPDATE_SONG)) {
					String info = intent.getStringExtra(KEY_INFO);
					// Info equal to the unfilled default format string means no song title is
					// known, so the song line is cleared. Any other info is shown as the song
					// title.
					if (info.equals(getString(R.string.format_info_default))) {
						updateSong("Stop", String.format(FORMAT_INFO_STATE, "radio.example"), "");
					} else {
						updateSong("Stop", String.format(FORMAT_INFO_STATE, "radio.example"),
								info);
					}
				} else if (action.equals(INTENT_BUFFERING)) {
					// Buffering keeps the pause icon and shows the info in the buffering format.
					String info = intent.getStringExtra(KEY_INFO);
					updateSong("Stop",
							String.format(FORMAT_INFO_BUFFERING, info), "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
