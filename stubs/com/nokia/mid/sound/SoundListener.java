/*
 * Stand-in for the phone's Nokia sound API, which no registry serves: told of every state change
 * of a Sound it is registered with.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
