/*
 * Stand-in for BASS_AAC, the native AAC plugin of BASS, which no registry serves. With no decoder
 * here, its streams are read as BASS reads any other.
 */
package com.un4seen.bass;

/**
 * Forwards AAC URL streams unchanged to BASS.BASS_StreamCreateURL, whereas the real plugin decodes
 * AAC through its own native decoder.
 */
public class BASS_AAC {

    public static int BASS_AAC_StreamCreateURL(String url, int offset, int flags, Object proc, Object user) {
        return BASS.BASS_StreamCreateURL(url, offset, flags, proc, user);
    }
}
