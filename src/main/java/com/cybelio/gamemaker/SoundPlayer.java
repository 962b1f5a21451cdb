/*
 * Plays sounds by index into MainController.instance.soundNames, loading the files from
 * rom/material/sounds under the app's external directory. Each sound index gets its own
 * SoundPlayer from a shared list: background music uses a MediaPlayer, and effects use a SoundPool
 * with one stream. getSoundPlayer finds or creates the slot, and when five or more exist it first
 * evicts the earliest one that holds no MediaPlayer. stopBGM, pauseAllBGM, resumeAllBGM and clear
 * act on that list.
 */
package com.cybelio.gamemaker;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class SoundPlayer {
	
	private static final int MAX_SOUND_PLAYER_COUNT = 5;
	/**
	 * Players in creation order; eviction scans from the front, so the oldest slot without music
	 * goes first.
	 */
	private static Vector<SoundPlayer> sSoundPlayers = new Vector<SoundPlayer>();
	
	private boolean iBGMPlaying = false;
	private MediaPlayer iMediaPlayer;
	/**
	 * Stays -1 until the SoundPool reports a successful load; playSFX uses it to choose between
	 * loading and playing.
	 */
	private int iSampleID = -1;
	private SoundPool iSoundPool;
	/**
	 * A new player keeps -1 until playBGM or playSFX stores the index it was fetched for; lookups
	 * match on this.
	 */
	private int iSoundResIndex = -1;
	private float iVolume;
	
	public MediaPlayer.OnCompletionListener iOnCompletionListener;  
	
	
	/**
	 * Stops each player's music and frees its pool, then empties the list.
	 */
	public static final void clear() {
		for (int i=0; i<sSoundPlayers.size(); ++i) {
			SoundPlayer player = sSoundPlayers.elementAt(i);
			stopBGM(player.iSoundResIndex);
			if (player.iSoundPool != null) {
				player.iSoundPool.release();
			}
		}
		sSoundPlayers.removeAllElements();
	}
	
	public static final SoundPlayer getSoundPlayer(int aSoundResIndex) {
		
		// An existing slot for the index is reused, keeping its loaded sample or its running
		// MediaPlayer.
		for (int i=0; i<sSoundPlayers.size(); ++i) {
			if (sSoundPlayers.elementAt(i).iSoundResIndex == aSoundResIndex) {
				return sSoundPlayers.elementAt(i);
			}
		}
		
		// Evict the first player that is not holding a background track
		if (sSoundPlayers.size()>=MAX_SOUND_PLAYER_COUNT) {
			// If every slot holds a MediaPlayer, nothing is evicted and the list grows past five.
			for (int i=0; i<sSoundPlayers.size(); ++i) {
				SoundPlayer player = sSoundPlayers.elementAt(i);
				if (player.iMediaPlayer == null) {
					if (player.iSoundPool != null) {
						player.iSoundPool.release();
					}
					sSoundPlayers.removeElementAt(i);
					break;
				}
			}
		}
		
		final SoundPlayer player = new SoundPlayer();
		// This pool plays at most one stream at a time.
		player.iSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		
		// Loading is asynchronous, so the first playSFX of a sound plays here once the load
		// succeeds (status 0), at the volume stored on the player.
		player.iSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (status==0) {
					player.iSampleID = sampleId;
					soundPool.play(sampleId, player.iVolume, player.iVolume, 0, 0, 1);
				}
			}
		});
		
		sSoundPlayers.addElement(player);
		
		return player;
	}
	
	public static final void pauseAllBGM() {
		for (int i=0; i<sSoundPlayers.size(); ++i) {
			MediaPlayer mc = sSoundPlayers.elementAt(i).iMediaPlayer;
			if (mc != null) {
				mc.pause();
			}
		}
	}
	
	public static final void playBGM(int aSoundResIndex, int aLoop, float aVolume) {
		
		if (aSoundResIndex<0) {
			return;
		}
		if (aSoundResIndex >= MainController.instance.soundNames.size()) {
			return;
		}
		
		final SoundPlayer s = getSoundPlayer(aSoundResIndex);
		if (s.iBGMPlaying) {
			if (s.iSoundResIndex==aSoundResIndex) {
				return;
			} else {
				stopBGM(aSoundResIndex);
			}
		}
		s.iSoundResIndex = aSoundResIndex;
		s.iBGMPlaying = true;
		
		String filename = MainController.instance.soundNames.elementAt(aSoundResIndex);
		String pathname = FileUtil.getExternalDirPath(MainController.activity) + "rom/material/sounds/" + filename;
		if (s.iMediaPlayer == null) {
			FileInputStream fis = null;
			try {
		        File file = new File(pathname);
		        if (file.exists()) {
					fis = new FileInputStream(file);
					s.iMediaPlayer = new MediaPlayer();
					// aLoop 1 loops the track; any other value plays it once.
					s.iMediaPlayer.setLooping(aLoop==1);
					s.iMediaPlayer.setVolume(aVolume, aVolume);
					// Fires only when not looping. It releases the player and clears
					// iMediaPlayer, so the slot can be evicted and a later playBGM reopens the
					// file.
					s.iMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							if (s.iOnCompletionListener!=null) {
								s.iOnCompletionListener.onCompletion(player);
							}
							s.iBGMPlaying = false;
							player.stop();
							player.release();
							s.iMediaPlayer = null;
						}
					});
					// setDataSource takes its own handle on the descriptor, so the stream can be
					// closed in finally once prepare has run.
					s.iMediaPlayer.setDataSource(fis.getFD());
					s.iMediaPlayer.prepare();
					s.iMediaPlayer.start();
		        }
			} catch (Exception ex) {
				ex.printStackTrace();
				// A track that failed to set up is dropped, so a later playBGM of it tries again.
				s.iBGMPlaying = false;
				if (s.iMediaPlayer != null) {
					s.iMediaPlayer.release();
					s.iMediaPlayer = null;
				}
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static final void playSFX(int aSoundResIndex, float aVolume) {
		
		if (aSoundResIndex<0) {
			return;
		}
		if (aSoundResIndex >= MainController.instance.soundNames.size()) {
			return;
		}
		
		final SoundPlayer s = getSoundPlayer(aSoundResIndex);
		s.iSoundResIndex = aSoundResIndex;
		s.iVolume = aVolume;
		// The first call for a sound starts loading and plays when loading completes; later calls
		// play the stored sample at once, at the new volume.
		if (s.iSampleID==-1) {
			String filename = MainController.instance.soundNames.elementAt(aSoundResIndex);
			String pathname = FileUtil.getExternalDirPath(MainController.activity) + "rom/material/sounds/" + filename;
			s.iSoundPool.load(pathname, 0);
		} else {
			s.iSoundPool.play(s.iSampleID, aVolume, aVolume, 0, 0, 1);
		}
	}
	
	public static final void resumeAllBGM() {
		for (int i=0; i<sSoundPlayers.size(); ++i) {
			MediaPlayer mc = sSoundPlayers.elementAt(i).iMediaPlayer;
			if (mc != null) {
				mc.start();
			}
		}
	}
	
	/**
	 * Only the first player with this index is stopped, and its SoundPool is kept for later
	 * effects.
	 */
	public static final void stopBGM(int aSoundResIndex) {
		
		SoundPlayer s = null;
		
		for (int i=0; i<sSoundPlayers.size(); ++i) {
			SoundPlayer candidate = sSoundPlayers.elementAt(i);
			if (candidate.iSoundResIndex == aSoundResIndex) {
				s = candidate;
				break;
			}
		}
		
		if (s!=null) {
			s.iBGMPlaying = false;
			if (s.iMediaPlayer != null) {
				s.iMediaPlayer.stop();
				s.iMediaPlayer.release();
				s.iMediaPlayer = null;
			}
		}
	}
	
}
