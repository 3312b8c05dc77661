// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves: only what
// CGame calls. No audio device is rebuilt: it keeps the tune it was given and whether it is playing.
package com.nokia.mid.sound;

public class Sound {
	private final byte[] data;
	private final int type;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loops) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
