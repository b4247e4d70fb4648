package com.bbpos.a;

/** Keeps the audio settings that the last auto-configuration worked out, when they differ from the defaults. */
final class a {
    static String settings;

    private a() {
    }

    static void a(String settings) {
        a.settings = settings;
    }
}
