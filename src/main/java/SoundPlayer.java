import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static sound holder. Slots follow the order of the names given to loadSounds, and soundCount
 * stays 0 until that runs, so play does nothing before loading.
 */
final class SoundPlayer {
	private static MIDlet midlet;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int soundCount;
	private static Sound[] sounds;
	private static byte[][] soundData;
	private static int[] soundFormats;
	private static final String[] EXTENSIONS = { ".ott", ".mid" };
	
	public static void setMidlet(MIDlet midlet) {
		SoundPlayer.midlet = midlet;
	}
	
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		// Muting also stops any sound already playing.
		if (!enabled)
			stopAll();
	}
	
	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}
	
	public static void play(int sound, int flags) {
		// return if sound is off or the index is out of bounds
		if (soundEnabled == false || sound < 0 || sound >= soundCount)
			return;
		
		// Bit 0x2 of flags asks for looping. A loop count of 0 repeats until stopped, and 1 plays
		// once.
		boolean loop = (flags & 0x2) != 0;
		
		// if we still have it muted, return
		if (soundEnabled == false)
			return;
		
		// if we have no instance to the sound, return
		if (sounds[sound] == null)
			return;
		
		// set gain
		sounds[sound].setGain(200);
		
		// play sound
		if (loop)
			sounds[sound].play(0);
		else
			sounds[sound].play(1);
		
		// set gain
		sounds[sound].setGain(200);
	}
	
	public static void vibrate(int duration) {
		if (!vibrationEnabled)
			return;
		
		Display.getDisplay(midlet).vibrate(500);
	}
	
	/**
	 * Always fills 24 slots. If soundResources has fewer names, the index error is caught and
	 * those slots stay null.
	 */
	public static void loadSounds(String[] soundResources, int adjustable) {
		int i;
		
		// stop all sounds before loading sounds
		stopAll();
		
		// release all sound instances
		if (sounds != null) {
			for (i = 0; i < sounds.length; i++) {
				if (sounds[i] != null)
					sounds[i].release();
			}
		}
		
		// set up arrays
		sounds = new Sound[24];
		soundData = new byte[24][];
		soundFormats = new int[24];
		
		// load all sounds
		for (i = 0; i < sounds.length; i++) {
			// try the ott file first, then the midi file
			for (int type = 0; type < EXTENSIONS.length; type++) {
				// Extensions are tried in EXTENSIONS order, and soundFormats[i] records the index
				// of the one that loaded.
				try {
					// read resource as bytes
					soundData[i] = readResource("/" + soundResources[i] + EXTENSIONS[type]);
					// load sound
					sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
					// remember which format was loaded
					soundFormats[i] = type;
					
				} catch (Exception e) {
					// sound could not be loaded in this format
					soundData[i] = null;
					sounds[i] = null;
				}
				
				// Keep the first format that loads, so a .mid file never replaces a loaded .ott
				// file.
				if (sounds[i] != null)
					break;
			}
		}
		
		// sounds loaded, done
		soundCount = sounds.length;
	}

	/**
	 * Callable before any load, since sounds is null until loadSounds runs.
	 */
	public static void stopAll() {
		// if we have no sound instances, return
		if (sounds == null)
			return;
		
		// stop all sounds
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) { 
				sounds[i].stop();
			}
		}
	}
	
	/**
	 * Returns null if the resource is missing or unreadable. The stream is read one byte at a time
	 * until it returns -1.
	 */
	private static byte[] readResource(String filePath) {
		byte[] output = null;
		
		// read resource as bytes
		try {
			InputStream is = midlet.getClass().getResourceAsStream(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			int data = is.read();
			
			while (data >= 0) {
				baos.write(data);
				data = is.read();
			}
			is.close();
			
			output = baos.toByteArray();
		} catch (Exception e) {
			// resource missing or unreadable
		}
		
		// all done, return output
		return output;
	}
}
