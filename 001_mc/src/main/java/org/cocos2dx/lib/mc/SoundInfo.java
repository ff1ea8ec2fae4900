/*
 * Holds the parameters of one queued sound effect: SoundThread reads them to call SoundPool.play
 * and then passes the path back to the engine. Values are stored as given, with no range checks.
 */
package org.cocos2dx.lib.mc;

public class SoundInfo {
	/**
	 * Not used for playback; it is only handed to Cocos2dxSound.donePlayEffect together with the
	 * resulting stream ID.
	 */
	String path;
	int soundId;				// サウンドID
	float leftVolume;			// 左スピーカーの音量
	float rightVolume;			// 右スピーカーの音量
	int priority;				// 優先度
	int loop;					// ループ設定（0:ループしない　-1:無限ループ）
	float rate;					// 再生スピード（0.5-2.0）

	/*
	 *  コンストラクタ
	 */
	public SoundInfo(String path, int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate){
		// The setters store each argument unchanged, so out-of-range rates or volumes are passed
		// straight on to SoundPool.
		setPath(path);
		setSoundId(soundId);
		setLeftVolume(leftVolume);
		setRightVolume(rightVolume);
		setPriority(priority);
		setLoop(loop);
		setRate(rate);
	}

	/*
	 *  サウンドパス
	 */
	public void setPath(String path){
		this.path = path;
	}

	public String getPath(){
		return this.path;
	}


	/*
	 *  サウンドID
	 */
	public void setSoundId(int soundId){
		this.soundId = soundId;
	}

	public int getSoundId(){
		return this.soundId;
	}

	/*
	 *  左スピーカーの音量
	 */
	public void setLeftVolume(float leftVolume){
		this.leftVolume = leftVolume;
	}

	public float getLeftVolume(){
		return this.leftVolume;
	}

	/*
	 *  右スピーカーの音量
	 */
	public void setRightVolume(float rightVolume){
		this.rightVolume = rightVolume;
	}

	public float getRightVolume(){
		return this.rightVolume;
	}

	/*
	 *  優先度
	 */
	public void setPriority(int priority){
		this.priority = priority;
	}

	public int getPriority(){
		return this.priority;
	}

	/*
	 *  ループ設定
	 */
	public void setLoop(int loop){
		this.loop = loop;
	}

	public int getLoop(){
		return this.loop;
	}

	/*
	 *  再生スピード
	 */
	public void setRate(float rate){
		this.rate = rate;
	}

	public float getRate(){
		return this.rate;
	}

}
