/*
 * Wraps an MMAPI Player that loops one bundled audio resource. The constructor opens the resource
 * and picks the player by the type string. It loops forever, realizes, prefetches and sets full
 * volume. Any failure is swallowed, which leaves player null or half set up. play, stop and pause
 * check the playing flag, so repeated calls do nothing, and stop and pause act the same.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer{
	
	private InputStream is;
	private String type = "";
	public Player player = null;
	public boolean playing = false;
	public VolumeControl volumeControl;
	
	//构造函数
	public MusicPlayer(String resName, String fileType) {
		is = getClass().getResourceAsStream(resName);
		type = fileType;
		try {

			createPlayer();// 创建播放器
			// A loop count of -1 repeats the audio without end.
			player.setLoopCount(-1);// 设定播放次数
			player.realize();// 采集资源
			player.prefetch();// 预加载
			volumeControl = (VolumeControl) player.getControl("VolumeControl");// 获得VolumeControl对象
			volumeControl.setLevel(100);// 设置音量，100最大
		} catch (Exception e) {
		}
	}//构造函数

	// 播放
	public final void play() {
		if (player != null) {
			try {
				if (!playing) {
					player.start();
					playing = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//play

	// 停止
	public final void stop() {
		if (player != null && playing) {
			try {
				player.stop();
				playing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//stop

	// 暂停
	public final void pause() {
		if (player != null) {
			try {
				if (playing) {
					player.stop();
					playing = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//pause

	// 创建音频播放器
	private void createPlayer() throws Exception {
		// Type strings other than "MIDI" and "AMR" leave player null, so play, stop and pause then
		// do nothing.
		if (type.equals("MIDI")) {
			player = Manager.createPlayer(is, "audio/midi");
		}
		if (type.equals("AMR")) {
			player = Manager.createPlayer(is, "audio/amr");
		}
	}//createPlayer
}
