/*
 * Stand-in for BASS, un4seen's native audio library, which no registry serves. The sound device
 * is not rebuilt: nothing is decoded or played, and init and play only keep state. The network
 * part is real: a stream is read over HTTP on a thread of its own, with its ICY metadata and its
 * Ogg Vorbis comments taken out of it.
 */
package com.un4seen.bass;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BASS {
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;
    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;
    public static final int BASS_ATTRIB_VOL = 2;

    /**
     * Bytes that a stream holds where the server gives no length.
     */
    public static final int BUFFER_SIZE = 65536;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public static class FloatValue {
        public float value;
    }

    private static boolean isInit;
    private static int lastHandle;
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();

    /**
     * Arguments are ignored and false is never returned in this stub, unlike BASS, which returns
     * false when the device can't be initialized.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        isInit = true;
        return true;
    }

    /**
     * Every option and value is ignored here, unlike BASS, which applies the setting, so
     * BASS_CONFIG_NET_PREBUF and BASS_CONFIG_NET_PLAYLIST change nothing.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        return true;
    }

    /**
     * No native plugin can be loaded here; BASS_AAC's streams need none.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    public static boolean BASS_PluginFree(int handle) {
        return true;
    }

    public static boolean BASS_Free() {
        for (int handle : streams.keySet()) {
            BASS_StreamFree(handle);
        }
        isInit = false;
        return true;
    }

    /**
     * Connects at once and returns a new handle, or 0 when the server can't be reached or answers
     * with an error; the body is then read on a thread of its own.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, Object proc, Object user) {
        // offset, flags, proc and user are ignored in this stub. In BASS, BASS_STREAM_AUTOFREE
        // frees the stream when it ends, and BASS_STREAM_STATUS passes the server's reply headers
        // to proc.
        if (!isInit) {
            return 0;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(5000);
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                return 0;
            }
            Stream stream = new Stream(connection);
            int handle = newHandle();
            streams.put(handle, stream);
            new Thread(stream, "BASS stream " + handle).start();
            return handle;
        } catch (IOException e) {
            return 0;
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream stream = streams.remove(handle);
        if (stream == null) {
            return false;
        }
        stream.free();
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream stream = streams.get(handle);
        if (stream == null) {
            return -1;
        }
        switch (mode) {
            case BASS_FILEPOS_BUFFER:
                return Math.min(stream.read, stream.size);
            case BASS_FILEPOS_END:
                return stream.size;
            case BASS_FILEPOS_CONNECTED:
                return stream.isConnected ? 1 : 0;
            default:
                return -1;
        }
    }

    /**
     * Only BASS_SYNC_END is kept: its proc is called when a playing stream's body ends.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream stream = streams.get(handle);
        if (stream == null || type != BASS_SYNC_END) {
            return 0;
        }
        int sync = newHandle();
        stream.addEndSync(() -> proc.SYNCPROC(sync, handle, 0, user));
        return sync;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream stream = streams.get(handle);
        if (stream == null) {
            return false;
        }
        stream.play();
        return true;
    }

    /**
     * BASS_TAG_META: the last ICY metadata block; BASS_TAG_OGG: the comments of the last Vorbis
     * comment header. Null where there are none.
     */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream stream = streams.get(handle);
        if (stream == null) {
            return null;
        }
        return tags == BASS_TAG_META ? stream.meta : tags == BASS_TAG_OGG ? stream.comments : null;
    }

    /**
     * Only BASS_ATTRIB_VOL is accepted here and other attributes fail, while BASS also sets others
     * such as frequency and pan.
     */
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Stream stream = streams.get(handle);
        if (stream == null || attrib != BASS_ATTRIB_VOL) {
            return false;
        }
        stream.volume = value;
        return true;
    }

    public static boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
        Stream stream = streams.get(handle);
        if (stream == null || attrib != BASS_ATTRIB_VOL) {
            return false;
        }
        value.value = stream.volume;
        return true;
    }

    private static synchronized int newHandle() {
        return ++lastHandle;
    }

    /**
     * One stream's body, read as audio with the ICY metadata blocks taken out.
     */
    private static class Stream extends InputStream implements Runnable {
        private final HttpURLConnection connection;
        private final InputStream body;
        private final int metaInterval;
        private final long size;
        private final List<Runnable> endSyncs = new ArrayList<>();
        private int untilMeta;
        private volatile long read;
        private volatile boolean isConnected = true;
        private volatile boolean isFreed;
        private volatile String meta;
        private volatile String[] comments;
        private volatile float volume = 1;
        private boolean isPlaying;
        private boolean isEnded;

        Stream(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            body = connection.getInputStream();
            metaInterval = untilMeta = connection.getHeaderFieldInt("icy-metaint", 0);
            long length = connection.getContentLengthLong();
            size = length > 0 ? length : BUFFER_SIZE;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (isFreed) {
                return -1;
            }
            if (metaInterval > 0 && untilMeta == 0) {
                // after every metaInterval bytes of audio: one length byte, then 16 times that
                byte[] block = new byte[body.read() * 16];
                new DataInputStream(body).readFully(block);
                if (block.length > 0) {
                    meta = new String(block, StandardCharsets.UTF_8).trim();
                }
                untilMeta = metaInterval;
            }
            int count = body.read(buffer, offset, metaInterval > 0 ? Math.min(length, untilMeta) : length);
            if (count > 0) {
                untilMeta -= count;
                read += count;
            }
            return count;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                DataInputStream audio = new DataInputStream(this);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                audio.readFully(buffer, 0, 27);
                // Ogg pages: a 27-byte header ending in the segment count, the segment lengths,
                // then the segments; a segment shorter than 255 ends a packet
                while (new String(buffer, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")) {
                    byte[] lengths = new byte[buffer[26] & 0xff];
                    audio.readFully(lengths);
                    for (byte length : lengths) {
                        audio.readFully(buffer, 0, length & 0xff);
                        packet.write(buffer, 0, length & 0xff);
                        if ((length & 0xff) < 255) {
                            readComments(packet.toByteArray());
                            packet.reset();
                        }
                    }
                    audio.readFully(buffer, 0, 27);
                }
                while (read(buffer, 0, buffer.length) >= 0) {
                    // no decoder: the audio is only counted
                }
            } catch (Exception e) {
                // the body ended or broke off
            } finally {
                isConnected = false;
                connection.disconnect();
                end();
            }
        }

        /**
         * A Vorbis comment header: 3, "vorbis", the vendor, the count, then each comment, each
         * after its little-endian length.
         */
        private void readComments(byte[] packet) {
            if (packet.length < 7 || packet[0] != 3 || !new String(packet, 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) {
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(packet, 7, packet.length - 7).order(ByteOrder.LITTLE_ENDIAN);
            int vendor = data.getInt();
            data.position(data.position() + vendor);
            String[] list = new String[data.getInt()];
            for (int i = 0; i < list.length; i++) {
                byte[] comment = new byte[data.getInt()];
                data.get(comment);
                list[i] = new String(comment, StandardCharsets.UTF_8);
            }
            comments = list;
        }

        synchronized void addEndSync(Runnable sync) {
            endSyncs.add(sync);
        }

        synchronized void play() {
            isPlaying = true;
            callEndSyncs();
        }

        private synchronized void end() {
            isEnded = true;
            callEndSyncs();
        }

        /**
         * With nothing to play, a stream ends as soon as it plays and its body has ended.
         */
        private void callEndSyncs() {
            if (isPlaying && isEnded && !isFreed) {
                isPlaying = false;
                for (Runnable sync : endSyncs) {
                    sync.run();
                }
            }
        }

        /**
         * The reader stops at its next read; the connection is closed on a thread of its own, as
         * closing waits for a read that is under way.
         */
        void free() {
            isFreed = true;
            new Thread(connection::disconnect).start();
        }
    }
}
