/*
 * Shared names for talking to the player service: the KEY_ strings are intent extra keys that
 * carry the play URL, root URL, codec type and server type into the service, and the INTENT_
 * actions are broadcast back with a KEY_INFO text such as a status, a buffering percentage or a
 * song title. The numbers are codes compared against those extras, and implementing the interface
 * makes every name usable unqualified.
 */
package com.ixlerio.stream;

public interface IStreamConstants {
    String KEY_URL_PLAY                   = "KEY_URL_PLAY";
    String KEY_DEFAULT_INFO               = "KEY_DEFAULT_INFO";
    String KEY_INFO                       = "KEY_INFO";
    String KEY_SOURCE_STREAM              = "KEY_SOURCE_STREAM";
    String KEY_URL_ROOT_STREAM            = "KEY_ROOT_STREAM";
    String KEY_DATA_SONG                  = "KEY_SONG";
    String KEY_TYPE_STREAM                = "KEY_TYPE_STREAM";
    String KEY_ARTIST                     = "KEY_ARTIST";

    String INTENT_UPDATE_SONG             = "com.dobao.intent.update.song";
    String INTENT_STOP                    = "com.dobao.intent.stop";
    String INTENT_PLAY                    = "com.dobao.intent.play";
    String INTENT_BUFFERING               = "com.dobao.intent.buffering";
    String INTENT_EXCEPTION               = "com.dobao.intent.exception";

    /**
     * Format patterns each take one string argument in position 1.
     */
    String FORMAT_INFO_ARTIST             = "Artist: %1$s";
    String FORMAT_INFO_SONG               = "Now Playing: %1$s";
    String FORMAT_INFO_STATE              = "%1$s";
    String FORMAT_INFO_BUFFERING          = "Buffering: %1$s";

    String SERVICE_SHOW_NOTIFICATION      = "com.dobao.intent.notification";// dung de show thong bao khi user click vao notification

    String STATUS_STOP                    = "Stop";
    String STATUS_PLAY                    = "StationSite.example";
    String STATUS_ERROR                   = "Error";

    /**
     * Codec codes passed as KEY_TYPE_STREAM; startStream picks the AAC or the MP3 stream creator
     * by them.
     */
    int TYPE_STREAM_AAC                   = 1;
    int TYPE_STREAM_MP3                   = 2;
    /**
     * Buffer fill in percent, out of 100, that ends the buffering poll and starts playback.
     */
    long MAX_PERCENT_BUFFERING            = 75;
    /**
     * Id of the foreground song notification, also cancelled by id when playback stops.
     */
    int NOTIFICATION_ID                   = 1000;
    /*type of server*/
    int TYPE_ICE_CAST                     = 1;
    /**
     * Server codes passed as KEY_SOURCE_STREAM; Shoutcast and Icecast each select a tag parser for
     * the song title, and any other code gets no title lookup.
     */
    int TYPE_SHOUT_CAST                   = 2;
    int TYPE_NONE_CAST                    = 3;
    int NOTIFICATION_GCM_ID               = 2;
}
