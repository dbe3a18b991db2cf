/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The game creates no sound, so
 * there is never anything playing to stop.
 */
package com.nokia.mid.sound;

public class Sound {

    /**
     * Nokia's Sound.stop halts playback; this stub's stop does nothing.
     */
    public void stop() {
    }
}
