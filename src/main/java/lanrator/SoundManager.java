/*
 * Keeps per-slot sound state in arrays of 100 entries, with one active slot where 0 means none.
 * advanceSounds receives each frame's elapsed milliseconds from the canvas. In looping mode it
 * counts remainingMs down and, when it runs out, either marks the slot's state 1 or restarts the
 * countdown while repeats remain; non-looping mode stops the clip on the first call.
 */
package lanrator;

import com.nokia.mid.sound.Sound;

class SoundManager {
    static final int MAX_SOUNDS = 100;

    int playCount = 0;
    Class ownerClass = getClass();

    public boolean muted = false;
    public int currentSlot = 0;
    public long[] startTimes = new long[MAX_SOUNDS];
    public long[] endTimes = new long[MAX_SOUNDS];
    public int[] states = new int[MAX_SOUNDS];
    public long[] restartTimes = new long[MAX_SOUNDS];
    public Sound[] clips = new Sound[MAX_SOUNDS];

    public boolean looping = true;
    public long remainingMs = 0L;
    public int activeSlot = 0;
    public int repeatsLeft = 1;

    static Class fallbackClass = null;

    public SoundManager() {
    }

    public void advanceSounds(long elapsedMs) {
        if (activeSlot > 0) {
            if (looping) {
                if (remainingMs > 0L) {
                    // Drains 11.3 units per millisecond, so 100 ms removes 1130.
                    remainingMs -= 11300L * elapsedMs / 1000L;
                }

                if (remainingMs <= 0L) {
                    if (repeatsLeft == 1) {
                        states[activeSlot] = 1;
                        activeSlot = 0;
                        remainingMs = 0L;
                        repeatsLeft = 1;
                    } else {
                        // The restart value comes from restartTimes for the active slot, less 45.
                        remainingMs = restartTimes[activeSlot] - 45L;
                        --repeatsLeft;
                    }
                }
            } else if (clips[activeSlot] != null) {
                clips[activeSlot].stop();
                states[activeSlot] = 1;
                activeSlot = 0;
                remainingMs = 0L;
                repeatsLeft = 1;
            }
        }
    }
}
