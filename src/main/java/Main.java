/*
 * Runs the game as a MIDlet. The constructor builds the canvas, a thread around it and the sound
 * manager. startApp shows the canvas and starts that thread once. The class also reads maps,
 * scripts and text from packaged resources, and saves or reads one record per save slot in the
 * record store. Sound calls pass through to SoundManager, gated by musicOn, while currentIndex
 * tracks the last sound requested.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet {
    public boolean ready;
    public GameCanvas gameCanvas;
    private Thread gameThread;
    private Main mainInstance = null;
    public boolean musicOn;
    SoundManager soundManager;
    /**
     * Set by loadMap from the map file header, so they describe the last map read and are
     * meaningful only after a load succeeds.
     */
    public int height;
    public int width;
    /**
     * Holds the last index passed to playSound; stopSound resets it to -1 unless given -1.
     */
    private int currentIndex;
    private int previousIndex;
    public boolean loaded;
    public boolean interrupted;
    
    /**
     * A Thread can be started only once, so this keeps a resumed MIDlet from starting the game
     * thread again.
     */
    private boolean firstStart;
    
    public Main() {
        gameThread = null;
        firstStart = true;
        gameCanvas = null;
        musicOn = true;
        ready = false;
        loaded = false;
        soundManager = null;
        previousIndex = -1;
        currentIndex = -1;
        gameCanvas = new GameCanvas(this);
        // The canvas is the thread's Runnable, so the game loop is the canvas's run method once
        // startApp starts the thread.
        gameThread = new Thread(gameCanvas);
        soundManager = new SoundManager();
        
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.out.println("[Game end]");
    }
    
    public void exitGame() {
        try {
            destroyApp(true);
            // destroyApp only prints here; notifyDestroyed is what tells the platform the MIDlet
            // has ended.
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads "/res/m<index>.bin": a width byte, a height byte, then width*height map bytes. For
     * example, header bytes 10 and 8 give an 80-byte array. Any exception returns null, and
     * readByte is signed, so header values above 127 read as negative.
     */
    public byte[] loadMap(int mapIndex) {
        byte[] data = null;
        DataInputStream stream = null;
        InputStream localStream = null;
        try {
            localStream = this.getClass().getResourceAsStream("/res/m" + mapIndex + ".bin");
            stream = new DataInputStream(localStream);
            width = stream.readByte();
            height = stream.readByte();
            data = new byte[width * height];
            stream.readFully(data);
            stream.close();
            localStream.close();
            stream = null;
            localStream = null;
        } catch (IOException ex) {
            System.out.println("[178]::IOException::");
        } catch (Exception e) {
            System.out.println("[182]::Exception::");
            e.printStackTrace();
        } finally {
            try {
                if (localStream != null) {
                    localStream.close();
                }
            } catch (IOException e) {
            }
            stream = null;
            localStream = null;
        }
        return data;
    }
    
    /**
     * Reads "/res/sct.bin": a short count, then for each script a short length followed by that
     * many shorts. Returns null when the index is not below count.
     */
    public short[] loadScript(int scriptIndex) {
        short[] scripts = null;
        DataInputStream stream = null;
        InputStream localStream = null;
        try {
            localStream = this.getClass().getResourceAsStream("/res/sct.bin");
            stream = new DataInputStream(localStream);
            short count = stream.readShort();
            if (scriptIndex < count) {
                // Each length counts shorts, so twice that many bytes are skipped. For index 2
                // with lengths 4 and 3, 8 and then 6 bytes are skipped. A negative index skips
                // nothing and reads script 0.
                for (int skip = 0; skip < scriptIndex; skip++) {
                    stream.skipBytes(stream.readShort() * 2);
                }
                short size = stream.readShort();
                scripts = new short[size];
                for (int element = 0; element < size; element++) {
                    scripts[element] = stream.readShort();
                }
                stream.close();
                localStream.close();
                stream = null;
                localStream = null;
            } else {
                System.out.println("<<Exception.ScriptIndexOutOfBands>> --- (B:" + (count - 1) + ")");
                stream.close();
                localStream.close();
                stream = null;
                localStream = null;
                return null;
            }
        } catch (IOException e) {
        } finally {
            try {
                if (localStream != null) {
                    localStream.close();
                }
            } catch (IOException e) {
            }
            stream = null;
            localStream = null;
        }
        return scripts;
    }
    
    public int getSoundState() {
        return soundManager.getSoundState();
    }
    
    public boolean isSoundPlaying() {
        return soundManager.isPlaying();
    }
    
    /**
     * Reads "/res/st.tlk": a short count, then entries that each start with a short byte length.
     * Unlike in scripts, that length counts bytes. Returns null when the index is not below count
     * or when an exception occurs before the array is made.
     */
    public String[] loadText(int index) {
        String[] strings = null;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/res/st.tlk");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            short count = dataInputStream.readShort();
            if (index < count) {
                for (int k = 0; k < index; k++) {
                    dataInputStream.skipBytes(dataInputStream.readShort());
                }
                // Discards the chosen entry's own byte length. Next comes its string count, then
                // that many readUTF strings.
                dataInputStream.readShort();
                strings = new String[dataInputStream.readShort()];
                for (int k = 0; k < strings.length; k++) {
                    strings[k] = dataInputStream.readUTF();
                }
            } else {
                System.out.println("IndexOutOfbands");
                dataInputStream.close();
                inputStream.close();
                inputStream = null;
                dataInputStream = null;
                return null;
            }
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
        } catch (Exception e) {
        }
        return strings;
    }
    
    /**
     * Opens store "ken<slot>" without creating it, so a missing slot throws and returns null. With
     * readData false, a one-byte array only signals that the slot exists. Otherwise record 1 is
     * returned.
     */
    public byte[] loadRecord(boolean readData, int slot) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ken" + slot, false);
            if (store != null) {
                if (!readData) {
                    data = new byte[1];
                } else {
                    data = store.getRecord(1);
                }
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            System.out.println("[368]RMS_Exception::" + e);
        }
        return data;
    }
    
    protected void pauseApp() {
    }
    
    public void playSound(int soundIndex, int loopCount) {
        // Six sounds exist, so higher indexes are ignored; nothing plays while the music setting
        // is off.
        if (musicOn && soundIndex < 6) {
            currentIndex = soundIndex;
            // Stops the last sound the manager played before starting the new one, so only one
            // sound plays at a time.
            soundManager.stopSound();
            soundManager.play(soundIndex, loopCount);
        }
    }
    
    /**
     * Creates the store on first save. A store that does not hold exactly one record gets a new
     * record, so an empty store's first save becomes record 1. Later saves overwrite record 1.
     */
    public void saveRecord(byte[] data, int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ken" + slot, true);
            if (store.getNumRecords() != 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the store here only if the close in the try block did not run.
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            store = null;
        }
    }
    
    protected void startApp() throws MIDletStateChangeException {
        // startApp runs on the first start and on each resume, so the canvas is shown again every
        // time.
        Display.getDisplay(this).setCurrent(gameCanvas);
        if (firstStart) {
            firstStart = false;
            System.out.println("[Game start]");
            gameThread.start();
        }
    }
    
    public void stopSound(int n) {
        // Passing -1 stops playback but keeps currentIndex.
        if (n != -1) {
            currentIndex = -1;
        }
        soundManager.stopSound();
    }
    
}
