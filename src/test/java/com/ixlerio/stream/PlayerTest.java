/*
 * End-to-end player tests. Each test queues what a local HTTP server sends, launches the app
 * through RadioHost, and waits until the screen, broadcasts, notification or toast show the
 * expected state. serve starts a daemon thread that answers each connection with a status line, an
 * icy-metaint header and the queued chunks up to END, and stop undoes it. The thread reads status
 * and metaInterval per connection, so a test sets them before the player connects. Helpers build
 * ICY metadata blocks and Ogg pages holding a Vorbis comment header.
 */
package com.ixlerio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.ixlerio.radio.MainActivity;
import com.ixlerio.radio.R;
import com.ixlerio.radio.RadioHost;
import com.ixlerio.radio.SplashActivity;
import com.ixlerio.radio.constanst.IMyRadiosConstants;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The player, from the screen through PlayerService and the BASS stand-in to a station served
 * here; the station's host reaches this server through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest implements IStreamConstants, IMyRadiosConstants {
    /**
     * Compared by identity, so only this array ends a body; an empty array that a test queues is
     * written as nothing.
     */
    private static final byte[] END = new byte[0];
    private final RadioHost host = new RadioHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** What the station sends, chunk by chunk; END closes the body. */
    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    /**
     * Port 0 lets the system pick a free port; the server listens on loopback only.
     */
    private ServerSocket server;
    /**
     * Any value other than 200 makes the station send headers only, then close.
     */
    private int status = 200;
    /**
     * Stays 0 unless a test sets it; BASS then reads icy-metaint 0 and takes no metadata out of
     * the audio.
     */
    private int metaInterval;

    @Before
    public void serve() throws IOException {
        // The flag is static in PlayerService, so it is reset before each test.
        PlayerService.isStartedPlay = false;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread station = new Thread(() -> {
            try {
                while (true) {
                    // One connection at a time: a second request waits until the current body is
                    // ended by END.
                    try (Socket socket = server.accept()) {
                        // the request ends at its first empty line
                        new BufferedReader(new InputStreamReader(socket.getInputStream())).lines().filter(String::isEmpty).findFirst();
                        OutputStream out = socket.getOutputStream();
                        // HTTP/1.0 with no Content-Length, so the body runs until the socket
                        // closes, and BASS sizes the stream as BUFFER_SIZE.
                        out.write(("HTTP/1.0 " + status + " Station\r\nicy-metaint: " + metaInterval + "\r\n\r\n").getBytes());
                        // For 200, take blocks until a test queues a chunk, which is how tests
                        // hold a stream in buffering.
                        for (byte[] chunk = status == 200 ? chunks.take() : END; chunk != END; chunk = chunks.take()) {
                            out.write(chunk);
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the station is closed
            }
        });
        // Daemon, so a thread blocked in accept or take does not keep the JVM alive; closing the
        // server makes accept throw, which ends the loop.
        station.setDaemon(true);
        station.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @After
    public void stop() throws IOException {
        // Destroying the service frees its stream; END then releases a station thread blocked in
        // take, and the close ends its accept loop.
        if (host.mService != null) {
            host.mService.destroy();
        }
        chunks.add(END);
        server.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void playSendsTheStationBuffersThenPlays() throws Exception {
        // 8000 of the 65536 bytes the stream holds, so the buffer stays partly filled until more
        // arrives.
        chunks.add(new byte[8000]);
        host.launch();
        // peek leaves the intent queued, so host.step still starts the service from it.
        Intent start = shadowApp.peekNextStartedService();
        assertEquals(URL_STREAM, start.getStringExtra(KEY_URL_PLAY));
        assertEquals(URL_ROOT_STREAM, start.getStringExtra(KEY_URL_ROOT_STREAM));
        assertEquals(TYPE_STREAM_AAC, start.getIntExtra(KEY_TYPE_STREAM, -1));
        assertEquals(TYPE_ICE_CAST, start.getIntExtra(KEY_SOURCE_STREAM, -1));
        assertEquals("Welcome to Radio Example", start.getStringExtra(KEY_DEFAULT_INFO));
        // the first title comes while buffering, the next one 10 s later
        host.waitFor(() -> sent(INTENT_UPDATE_SONG) && host.text(R.id.tv_status).matches("Buffering: \\d+%"));
        // a press while buffering is ignored
        clickPlay();
        // The start was already consumed by step, so both nulls show that the press requested
        // nothing.
        assertNull(shadowApp.peekNextStartedService());
        assertNull(shadowApp.getNextStoppedService());
        // Together with the 8000 bytes this passes BUFFER_SIZE, so the buffered position, capped
        // at the size, reaches full.
        chunks.add(new byte[BASS.BUFFER_SIZE]);
        host.waitFor(() -> host.text(R.id.tv_status).equals(STATUS_PLAY));
        assertIcon(R.drawable.icon_pause);
    }

    @Test
    public void playButtonStopsThePlayingStream() throws Exception {
        play();
        clickPlay();
        // host.step turns the stop request into a destroy and nulls mService.
        host.waitFor(() -> host.mService == null);
        assertEquals(STATUS_STOP, host.text(R.id.tv_status));
        assertIcon(R.drawable.icon_play);
        // The notification is gone once the service stops.
        assertNull(notification());
    }

    @Test
    public void streamEndStopsTheService() throws Exception {
        play();
        // END closes the socket, BASS's reader finishes, and since the stream is playing its end
        // sync fires.
        chunks.add(END);
        host.waitFor(() -> host.mService == null);
        assertEquals(STATUS_STOP, host.text(R.id.tv_status));
        assertIcon(R.drawable.icon_play);
    }

    @Test
    public void icecastTitleComesFromVorbisComments() throws Exception {
        chunks.add(oggPage(vorbisComments("TITLE=Y", "ARTIST=X")));
        chunks.add(oggPage(new byte[60000]));
        host.launch();
        // The packet lists TITLE first, yet the screen shows ARTIST, a hyphen, then TITLE.
        host.waitFor(() -> host.text(R.id.tv_song).equals("X-Y"));
        assertEquals("X-Y", shadowOf(notification()).getContentText());
    }

    @Test
    public void shoutcastTitleComesFromIcyMetadataAfterTheDefaultInfo() throws Exception {
        // 16000 audio bytes between metadata blocks, used both by icy and by the icy-metaint
        // header.
        metaInterval = 16000;
        // 64000 zero audio bytes and four zero length bytes; empty blocks leave the tag null.
        chunks.add(icy(4, ""));
        host.launch();
        // The start intent is consumed here and started with the source switched to SHOUTcast, so
        // later steps start nothing more from it.
        host.start(shadowApp.getNextStartedService().putExtra(KEY_SOURCE_STREAM, TYPE_SHOUT_CAST));
        // With no metadata yet, the default info from the start intent is shown.
        host.waitFor(() -> host.text(R.id.tv_song).equals("Welcome to Radio Example"));
        // a title without its closing "';" is skipped, and the refreshes go on
        chunks.add(icy(1, "StreamTitle='A"));
        // Counting song broadcasts shows that updates go on while the text stays unchanged.
        long shown = count(INTENT_UPDATE_SONG);
        host.waitFor(() -> count(INTENT_UPDATE_SONG) >= shown + 2);
        // 20 bytes of text travel as length byte 2 and 32 bytes; the reader trims the 12 padding
        // zeros.
        chunks.add(icy(1, "StreamTitle='A - B';"));
        host.waitFor(() -> host.text(R.id.tv_song).equals("A - B"));
    }

    @Test
    public void notificationOpensMainWhileItLivesElseSplash() throws Exception {
        play();
        host.waitFor(() -> notification() != null);
        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Destroying the screen clears the online flag, after which the notification's intent is
        // expected to open SplashActivity instead.
        host.mMainController.destroy();
        host.waitFor(() -> shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName()
                .equals(SplashActivity.class.getName()));
        open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SERVICE_SHOW_NOTIFICATION, open.getAction());
        assertTrue(open.hasExtra(KEY_DATA_SONG));
    }

    @Test
    public void serverErrorStopsWithAToastAndAllowsPlay() throws Exception {
        // With 500 the station sends no body, and BASS's create returns 0 for any status from 400
        // up.
        status = 500;
        host.launch();
        // Both must hold at once: the channel error toast and the service gone.
        host.waitFor(() -> app.getString(R.string.title_channel_error).equals(ShadowToast.getTextOfLatestToast())
                && host.mService == null);
        assertEquals(STATUS_STOP, host.text(R.id.tv_status));
        assertIcon(R.drawable.icon_play);
        // the stop broadcast's second stopService then reaches no service
        host.step();
        // After the error, play is accepted again and queues a start.
        clickPlay();
        assertNotNull(shadowApp.peekNextStartedService());
        // with the screen gone before the service fails, the next screen still plays
        host.mMainController.destroy();
        // This step starts the queued service with no screen, and it fails while status is still
        // 500.
        host.step();
        status = 200;
        chunks.add(new byte[BASS.BUFFER_SIZE]);
        // A new launch goes through SplashActivity again and replaces mMainController.
        host.launch();
        host.waitFor(() -> host.text(R.id.tv_status).equals(STATUS_PLAY));
    }

    @Test
    public void offlineShowsTheDialogAndStartsNothing() {
        // A null active network makes ApplicationUtils.isOnline false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = host.launch();
        // The dialog is added by a fragment transaction, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        // DIALOG_1 is MainActivity's tag for DIALOG_NO_CONNECTION.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DIALOG_1"));
        assertNull(shadowApp.peekNextStartedService());
        // A stop request is queued even though nothing was started.
        assertNotNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void offlineOnResumeWhileBufferingStopsForGood() throws Exception {
        chunks.add(new byte[8000]);
        host.launch();
        // 8000 bytes cannot fill the stream, so it stays in buffering.
        host.waitFor(() -> host.text(R.id.tv_status).startsWith("Buffering"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // pause then resume reruns the screen's resume step with the network gone.
        host.mMainController.pause().resume();
        host.waitFor(() -> host.mService == null);
        host.step();
        assertEquals(STATUS_STOP, host.text(R.id.tv_status));
        assertIcon(R.drawable.icon_play);
    }

    @Test
    public void seekBarShowsAndSetsTheMusicVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Flags 0 asks for no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SeekBar seekBar = host.launch().findViewById(R.id.seek_volumne);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Progress is the volume as a percentage of the maximum, rounded down: with a maximum of
        // 15 that is 700 / 15 = 46.
        assertEquals(100 * 7 / max, seekBar.getProgress());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the user moves the bar to 70%
        seekBar.setKeyProgressIncrement(70 - seekBar.getProgress());
        // A DPAD_RIGHT press moves progress by the key increment as a user change, which
        // setProgress alone would not be.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Back from percent to steps, rounded down again: with a maximum of 15, 15 * 70 / 100 =
        // 10.
        assertEquals(max * 70 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void callsMuteTheChannelAndIdleUnmutesIt() throws Exception {
        play();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // The check follows at once, without idling the main looper.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing is expected to set the channel volume to 0, and idle brings it back to 1.
        assertEquals(0f, volume(), 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1f, volume(), 0);
        // An outgoing call arrives as a broadcast, delivered when the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, volume(), 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1f, volume(), 0);
    }

    /**
     * A full BUFFER_SIZE body lets buffering complete; the helper returns once the play broadcast
     * is sent.
     */
    private void play() throws InterruptedException {
        chunks.add(new byte[BASS.BUFFER_SIZE]);
        host.launch();
        host.waitFor(() -> sent(INTENT_PLAY));
    }

    private boolean sent(String action) {
        return count(action) > 0;
    }

    /**
     * Counts every broadcast of that action sent so far in this test.
     */
    private long count(String action) {
        return shadowApp.getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    private void clickPlay() {
        host.mMainController.get().findViewById(R.id.btn_play).performClick();
    }

    private void assertIcon(int drawable) {
        // Compares the resource id that the button's background was created from.
        assertEquals(drawable, shadowOf(host.mMainController.get().findViewById(R.id.btn_play).getBackground()).getCreatedFromResId());
    }

    private Notification notification() {
        // Null before the notification is posted or after it is cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
    }

    private float volume() throws Exception {
        // mChannelHandle is private, so it is read by reflection from the running service;
        // host.mService must not be null.
        Field handle = PlayerService.class.getDeclaredField("mChannelHandle");
        handle.setAccessible(true);
        BASS.FloatValue volume = new BASS.FloatValue();
        BASS.BASS_ChannelGetAttribute(handle.getInt(host.mService.get()), BASS.BASS_ATTRIB_VOL, volume);
        return volume.value;
    }

    /** blocks of ICY audio, each followed by a metadata block of meta, padded to 16 bytes. */
    private byte[] icy(int blocks, String meta) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = meta.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < blocks; i++) {
            // Zero audio of exactly metaInterval bytes, so each block lines up with the
            // icy-metaint header.
            out.writeBytes(new byte[metaInterval]);
            // The length byte counts 16-byte units, rounded up: "StreamTitle='A" has 14 bytes,
            // giving 1 and 16 bytes zero-padded by copyOf; empty meta gives 0 and no text.
            out.write((text.length + 15) / 16);
            out.writeBytes(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
        }
        return out.toByteArray();
    }

    private static byte[] vorbisComments(String... comments) {
        ByteBuffer packet = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 3 and "vorbis" mark a comment header; the int 4 is the length of the vendor "test",
        // and all ints are little-endian.
        packet.put((byte) 3).put("vorbis".getBytes()).putInt(4).put("test".getBytes()).putInt(comments.length);
        for (String comment : comments) {
            // length() counts chars, which equals the byte count only for ASCII comments like
            // these.
            packet.putInt(comment.length()).put(comment.getBytes());
        }
        // Only the written part of the 1000-byte buffer is kept.
        return Arrays.copyOf(packet.array(), packet.position());
    }

    /** One Ogg page holding one packet; the stand-in does not check the CRC. */
    private static byte[] oggPage(byte[] packet) {
        // The segment count must fit one byte, so packets stay under 254 * 255 + 255 = 64770
        // bytes.
        ByteBuffer page = ByteBuffer.allocate(27 + 255 + packet.length);
        // Bytes 4 to 25 of the header stay zero; only the capture pattern and the segment count
        // are set.
        page.put("OggS".getBytes()).position(26);
        // For 60000 bytes: 235 full segments of 255 and one of 75, so 236 segments; a length
        // divisible by 255 ends with a 0 segment, which still ends the packet.
        page.put((byte) (packet.length / 255 + 1));
        for (int i = 0; i < packet.length / 255; i++) {
            page.put((byte) 255);
        }
        page.put((byte) (packet.length % 255)).put(packet);
        return Arrays.copyOf(page.array(), page.position());
    }
}
