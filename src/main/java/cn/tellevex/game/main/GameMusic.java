/*
 * Plays background music with Android MediaPlayer, one player per array slot. The slot is read
 * from the game state through the GameMainLogic singleton: 1 while the state is PLAYING, 0
 * otherwise. So this code only touches two of the five slots. playSound records the slot last
 * started. stopSound releases that slot's player, and play rebuilds it from the stored file name
 * when it is missing.
 */
package cn.tellevex.game.main;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import cn.tellevex.game.util.Constant;
import cn.zaldelor.lua.ResourceManager;

public class GameMusic
{

	public static final int NO_SOUND = -1;

	private final static int MAX_ELEMENTS = 5;

	private MediaPlayer[] mMediaPlayerArr;

	private String[] file;

	private int playSound;

	public GameMusic()
	{
		playSound = NO_SOUND;
		mMediaPlayerArr = new MediaPlayer[MAX_ELEMENTS];
		file = new String[MAX_ELEMENTS];
	}

	public void loadSound(String fileName)
	{
		int index = 0;
		GameMainLogic gl = GameMainLogic.getInstance();
		if (gl.getState() == Constant.GAME_STATE_PLAYING)
		{
			index = 1;
		}
		// Reloads only when the name changes or the slot has no player; the same name with a live
		// player keeps it.
		if (file[index] == null || !file[index].equals(fileName) || mMediaPlayerArr[index] == null)
		{
			file[index] = fileName;
			loadSound(index);
			stopSound();
		}
		if (gl.isSoundOn())
		{
			play(true);
		}
	}

	/**
	 * 播放音乐
	 * 
	 * @param loop
	 */
	public void play(boolean loop)
	{
		int index = 0;
		GameMainLogic gl = GameMainLogic.getInstance();
		if (gl.getState() == Constant.GAME_STATE_PLAYING)
		{
			index = 1;
		}
		// Moving to the other slot stops and releases the player that was playing.
		if (playSound != index)
		{
			stopSound();
		}
		if (mMediaPlayerArr[index] == null && file[index] != null)
		{
			loadSound(index);
		}
		if (mMediaPlayerArr[index] != null && !mMediaPlayerArr[index].isPlaying())
		{
			mMediaPlayerArr[index].setLooping(loop);
			mMediaPlayerArr[index].start();
			playSound = index;
			int vol = getVolumeLevel();
			// If music starts while the system music volume is zero, the volume is raised to 40
			// percent.
			if (vol <= 0)
			{
				setVolumeLevel(40);
			}
		}
	}

	/**
	 * 加载MP3
	 * 
	 * @param index
	 */
	public void loadSound(int index)
	{
		AssetFileDescriptor fd = null;
		MediaPlayer mediaPlayer = null;
		try
		{
			// Any old player in the slot is released first. If preparing fails, the new player is
			// released and the slot stays null.
			unloadSound(index);
			mediaPlayer = new MediaPlayer();
			fd = ResourceManager.getInstance().getFd(file[index]);
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
			mMediaPlayerArr[index] = mediaPlayer;
		} catch (Exception e)
		{
			e.printStackTrace();
			if (mediaPlayer != null)
				mediaPlayer.release();
		} finally
		{
			if (fd != null)
			{
				try
				{
					fd.close();
				} catch (Exception e)
				{
				}
			}
		}
	}

	public int getPlaySound()
	{
		return playSound;
	}

	public int getVolumeLevel()
	{
		int i = 0;
		if (playSound == NO_SOUND)
		{
			i = 0;
		} else
		{
			GameView gv = GameMainLogic.getInstance().getGameView();
			AudioManager mAudioManager = (AudioManager) gv.getContext().getSystemService(Context.AUDIO_SERVICE);
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Percent of the music stream's maximum, rounded down: current 6 of max 15 gives 40.
			i = (current * 100) / max;
		}
		return i;

	}

	public int setVolumeLevel(int volume)
	{
		GameView gv = GameMainLogic.getInstance().getGameView();
		AudioManager mAudioManager = (AudioManager) gv.getContext().getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The percentage is converted to a stream step, rounded down: 50 percent of max 15 sets 7,
		// and the returned level is 46.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume * max) / 100, 0);
		return getVolumeLevel();
	}

	/**
	 * 停止声音
	 */
	public void stopSound()
	{
		if (playSound != NO_SOUND && mMediaPlayerArr[playSound] != null)
		{
			if (mMediaPlayerArr[playSound].isPlaying())
			{
				mMediaPlayerArr[playSound].stop();
			}
			// The player is released, not only stopped, so the next play has to reload it from the
			// file.
			mMediaPlayerArr[playSound].release();
			mMediaPlayerArr[playSound] = null;
			playSound = NO_SOUND;
		}
	}

	/**
	 * 释放MP3
	 * 
	 * @param soundIndex
	 */
	public void unloadSound(int soundIndex)
	{
		if (soundIndex != NO_SOUND && mMediaPlayerArr[soundIndex] != null)
		{
			mMediaPlayerArr[soundIndex].release();
			mMediaPlayerArr[soundIndex] = null;
		}
	}

}
