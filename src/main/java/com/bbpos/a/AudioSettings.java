/*
 * A static holder: each save overwrites the single shared value, which starts out null.
 */
package com.bbpos.a;

/** Keeps the audio settings that the last auto-configuration worked out, when they differ from the defaults. */
final class AudioSettings {
    static String settings;

    private AudioSettings() {
    }

    static void save(String settings) {
        AudioSettings.settings = settings;
    }
}
