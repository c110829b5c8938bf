/*
 * Loads six tone sounds from resource files into Sound objects when built and registers itself as
 * their listener. play records the index as current and starts playback on a new thread for each
 * call. stopSound and getSoundState act on that current index. The playing flag follows the sound
 * at index 0: it is set when that sound starts and cleared by stopSound or by listener callbacks.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.InputStream;

class SoundManager implements SoundListener {
    
    public String errorText;
    public InputStream resourceStream;
    int loopCount;
    boolean playing;
    private String[] soundNames;
    Sound[] sounds;
    private byte[] soundData;
    private int[] soundSizes;
    int currentIndex;
    public boolean available;
    
    public SoundManager() {
        sounds = new Sound[6];
        playing = false;
        available = true;
        errorText = "";
        // Each entry is the exact byte count readFully takes from the file at the same position in
        // soundNames. A shorter file ends in an EOFException.
        soundSizes = new int[] {
            153, 16, 18, 19, 66, 32
        };
        soundNames = new String[] {
            "bg", "step", "falch", "gun", "win", "lose"
        };
        
        playing = false;
        int index = 0;
        
        // The try block wraps the whole loop, so a failure on one file leaves that entry and every
        // later one null.
        try {
            while (index < 6) {
                soundData = new byte[soundSizes[index]];
                // For example, index 1 reads "/res/snd/step.ott".
                resourceStream = getClass().getResourceAsStream("/res/snd/" + soundNames[index] + ".ott");
                new DataInputStream(resourceStream).readFully(soundData);
                resourceStream.close();
                resourceStream = null;
                sounds[index] = new Sound(soundData, Sound.FORMAT_TONE);
                sounds[index].setGain(255);
                sounds[index].setSoundListener(this);
                soundData = null;
                index++;
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }
    }
    
    public void play(int index, int loops) {
        currentIndex = index;
        // A loop count of -1 is passed to Sound.play as 0.
        if (loops == -1) {
            loopCount = 0;
        } else {
            loopCount = loops;
        }
        // The thread plays this call's sound and loop count, whatever a quick second call sets.
        final int soundIndex = index;
        final int soundLoops = loopCount;
        try {
            new Thread() {
                public void run() {
                    try {
                        if (soundIndex == 0) {
                            sounds[0].play(soundLoops);
                            playing = true;
                        } else if (soundIndex < 6) {
                            sounds[soundIndex].play(soundLoops);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            available = true;
        } catch (Exception e) {
            playing = true;
            available = false;
            System.out.println("error" + e);
            errorText = e.toString();
        }
    }
    
    public boolean isPlaying() {
        return playing;
    }
    
    public void stopSound() {
        // Only stopping index 0 clears playing; the null checks skip sounds that failed to load.
        if (currentIndex == 0) {if (sounds[0] != null) {sounds[0].stop();playing = false;}} else if (sounds[currentIndex] != null) {sounds[currentIndex].stop();}
    }
    
    public int getSoundState() {
        // Before any play call, currentIndex is 0, so this reports the state of the sound at index
        // 0.
        return sounds[currentIndex].getState();
    }
    
    public void soundStateChanged(Sound sound, int state) {
        System.out.println("soundStateChanged::" + state);
        // A stop clears playing for any sound; an uninitialized sound clears it only while the
        // background sound is current.
        if (Sound.SOUND_STOPPED == state) {
            playing = false;
        }
        if (Sound.SOUND_UNINITIALIZED == state) {
            if (currentIndex == 0) {
                playing = false;
                return;
            }
        }
    }
    
}
