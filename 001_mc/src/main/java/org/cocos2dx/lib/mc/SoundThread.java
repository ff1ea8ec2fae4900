/*
 * Plays queued sound effects off the caller's thread: addSound enqueues a SoundInfo, and run
 * repeatedly plays up to MAX_PLAY_NUM entries through SoundPool, reports each stream ID and path
 * to Cocos2dxSound, then empties the queue and sleeps INTERVAL ms. stopThread ends the loop once
 * the current pass finishes.
 */
package org.cocos2dx.lib.mc;

import android.media.SoundPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.lib.Cocos2dxSound;

public class SoundThread extends Thread {
	private final static long INTERVAL = 16;		// スレッドの待機間隔
	private final static int MAX_PLAY_NUM = 2;		// 一度に鳴らすSE数
	/**
	 * Declared volatile so that a stopThread call from another thread is seen by the running loop.
	 */
	private volatile boolean _isRunning = true;
	private Cocos2dxSound _cocosSound;
	private SoundPool _soundPool;
	private BlockingQueue<SoundInfo> _sounds;

	public SoundThread(Cocos2dxSound cocosSound, SoundPool soundPool){
		_cocosSound = cocosSound;
		_soundPool = soundPool;
		_sounds = new LinkedBlockingQueue<SoundInfo>();
	}

	public void stopThread() {
		_isRunning = false;
	}

	/*
	 *  サウンドを追加
	 */
	public void addSound(SoundInfo sound){
		_sounds.add(sound);
	}

	/*
	 *  スレッド時の処理
	 */
	@Override
	public void run() {
		_isRunning = true;

		while(_isRunning) {

			// サウンドリストに値が入っていたら処理開始
			if(_sounds.size() > 0) {

				// 頭から固定数分のサウンドをプレイ
				int count = 0;
				for (SoundInfo sound : _sounds) {
					if(count >= MAX_PLAY_NUM){
						break;
					}

					// サウンドをプレイ
					int streamId = _soundPool.play(
							sound.getSoundId(), 	// サウンドID
							sound.getLeftVolume(), 	// 左スピーカーの音量
							sound.getRightVolume(), 	// 右スピーカーの音量
							sound.getPriority(), 		// 優先度（0が最低優先度）
							sound.getLoop(), 			// ループの有無（-1で繰り返し、0で一回のみ再生）
							sound.getRate());  	// 再生スピード（0.5-2.0）
					_cocosSound.donePlayEffect(streamId, sound.getPath());

					count++;
				}

				// Clearing drops every entry left after the first two; for example, five queued
				// effects yield two played and three discarded.
				_sounds.clear();

				// スレッド待機
				try {
					Thread.sleep(INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
