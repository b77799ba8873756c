/*
 * Plays a local audio file through a MediaPlayer and mirrors its progress on a SeekBar and in a
 * ContentActivity. setMp3url or setFile resets and prepares the player. play sends the formatted
 * duration to the activity, starts a one-second Timer on its first call only, then starts
 * playback. Each tick posts a Message to the Handler, which updates the current time and the bar.
 * setContentActivity must be called before play, since setTotalTime and onCompletion call the
 * activity without a null check.
 */
package com.hj.bbc.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.hj.bbc.ui.ContentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * audio play
 * 
 */
public class Player implements MediaPlayer.OnCompletionListener {

	private SeekBar mySeekBar;
	public MediaPlayer mediaplayer;
	private ContentActivity contentActivity;
	private Timer timer = new Timer();
	/**
	 * Guards the single schedule of timetask, since a TimerTask cannot be scheduled twice.
	 */
	private boolean firsttime = true;
	
	
	public Player(SeekBar sb) {
		mySeekBar = sb;
		initMediaPlayer();
	}

	public void initMediaPlayer() {
		try {
			mediaplayer = new MediaPlayer();
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setOnCompletionListener(this);
			mediaplayer.setScreenOnWhilePlaying(true);
		} catch (Exception e) {
			LogUtil.e("Error", "init media error");

		}
	}

	public void setFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				// Returns the player to its idle state so a new source can be set after an earlier
				// file.
				mediaplayer.reset();
				mediaplayer.setDataSource(fis.getFD());
			} finally {
				// The descriptor is only needed while setting the source, so the stream closes
				// before prepare, also when setting the source fails.
				fis.close();
			}
			mediaplayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void play() {
		setTotalTime();
		if(firsttime) {
			timer.schedule(timetask, 0, 1000);
			firsttime = false;
		}	
		mediaplayer.start();
	}
	
	/**
	 * Formats duration as zero padded minutes and seconds, e.g. 185000 ms gives "03:05" and
	 * 720000 ms gives "12:00".
	 */
	public void setTotalTime() {
		try {
		
		String totalTime = "";
		int duration = mediaplayer.getDuration();
		totalTime += (duration / 60000 < 10 ? "0" : "") + duration / 60000 + ":";
		if ((duration / 1000) % 60 < 10)
			totalTime += "0" + (duration / 1000) % 60;
		else
			totalTime += (duration / 1000) % 60;
		
		contentActivity.setTotalTime(totalTime);
	
		}catch (IllegalStateException ie) {
			ie.printStackTrace();
		}
	}

	public void pause() {
		if (mediaplayer != null) {
			mediaplayer.pause();
		}
	}

	TimerTask timetask = new java.util.TimerTask() {
		public void run() {
			if (mediaplayer != null) {
				if (mediaplayer.isPlaying()) {
					// Skips updates while the user holds the bar, so a drag is not overwritten.
					if (mySeekBar.isPressed())
						return;
					// The Timer runs on its own thread, so the view update is handed to the
					// Handler's thread.
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			}

		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mediaplayer != null) {
				int position = mediaplayer.getCurrentPosition();
				int duration = mediaplayer.getDuration();
				if(contentActivity != null) {
					contentActivity.setCurrentTime(position);
				}
				if (duration > 0) {
					// Multiplies before dividing to keep integer precision: max 100, position
					// 30000 and duration 120000 give 25.
					int pos = mySeekBar.getMax() * position / duration;
					mySeekBar.setProgress(pos);
				}
			}
		}
	};
	
	/**
	 * stop play
	 */
	public void stopmusic() {
		if (mediaplayer != null) {
			mediaplayer.stop();
			// After this the player is null and the timer is cancelled.
			timer.cancel();
			mediaplayer.release();
			mediaplayer = null;
		}
	}

	public void setMp3url(String mp3url) {
		setFile(new File(mp3url));
	}

	public void setContentActivity(ContentActivity contentActivity) {
		this.contentActivity = contentActivity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		contentActivity.showPlayNextButtons();
	}
}
