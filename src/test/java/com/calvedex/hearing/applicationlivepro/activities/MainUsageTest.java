/*
 * Drives the main screen under Robolectric and checks its buttons, its audio path and the screens
 * and services it starts. Custom shadows stand in for device audio: DeviceEqualizer answers the
 * parameter queries an equalizer makes and tracks the unreleased ones, DeviceVisualizer exposes
 * the last visualizer so a test can push a waveform, and MonoMicrophone accepts only one recording
 * format. micOn is the first step of every audio test: it feeds a known byte to the microphone and
 * blocks until that byte reaches an AudioTrack. Static shadow state is reset before each test, and
 * the activity is destroyed after it.
 */
package com.calvedex.hearing.applicationlivepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvedex.hearing.applicationlivepro.Eqlzr.Equaliser;
import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.actrecording.Recrdng;
import com.calvedex.hearing.applicationlivepro.service.MicWidgetService;
import com.quarador.android.widget.iosdialog.IOSDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The class-level shadows apply to every test, and a test's own Config adds more on top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainUsageTest.DeviceEqualizer.class, MainUsageTest.DeviceVisualizer.class})
public class MainUsageTest {
    // Kept so close() and the record test can drive the rest of the lifecycle.
    private ActivityController<MainUsage> controller;
    private MainUsage activity;
    private AudioManager audio;
    /** The track that the capture thread writes the microphone's sound to. */
    private volatile AudioTrack playing;

    @Before
    public void open() {
        // The shadows keep state in static fields, so it is cleared first; otherwise one test's
        // equalizers and visualizer would leak into the next.
        DeviceVisualizer.last = null;
        DeviceEqualizer.live.clear();
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready for clicks.
        controller = Robolectric.buildActivity(MainUsage.class).setup();
        activity = controller.get();
        audio = activity.getSystemService(AudioManager.class);
    }

    @After
    public void close() {
        // The record test already destroys the activity, so this skips it then; in every other
        // test destroying here also ends the capture thread before the next test.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    /** Plugs a headset, presses the mic button and waits for the microphone's sound to play. */
    private void micOn() throws InterruptedException {
        // Every microphone read returns a full buffer of 7s, a value the listener below can
        // recognise.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        final CountDownLatch heard = new CountDownLatch(1);
        // The listener sees every track write; only data starting with 7 proves the microphone's
        // bytes reached playback, and that track is kept for the later state checks.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length > 0 && data[0] == 7) {
                // Set on the thread that writes to the track, which is why the field is volatile.
                playing = track;
                heard.countDown();
            }
        });
        // Without a wired headset the button only shows a toast, as
        // micButtonWithoutHeadsetOnlyAsksForOne checks.
        audio.setWiredHeadsetOn(true);
        activity.micBtn.performClick();
        // The wait is capped at ten seconds, so a capture thread that never plays fails the test
        // instead of hanging it.
        assertTrue(heard.await(10, TimeUnit.SECONDS));
    }

    private int icon(int viewId) {
        // Icons are compared by the resource id the drawable was created from, not by pixels.
        return shadowOf(((android.widget.ImageView) activity.findViewById(viewId)).getDrawable())
                .getCreatedFromResId();
    }

    private List<View> windows() {
        WindowManager windowManager = activity.getApplication().getSystemService(WindowManager.class);
        // The shadow window manager lists every view added to it, the widget service's overlay
        // included.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void micButtonPassesTheMicrophoneToTheHeadsetAndPausesIt() throws Exception {
        micOn();
        assertEquals(R.drawable.agon, icon(R.id.micBtn));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, playing.getPlayState());
        // The first switch-on's equalizer is released when the capture thread replaces it.
        assertEquals(1, DeviceEqualizer.live.size());

        // A second press pauses the track rather than stopping it, and a third press resumes
        // playback.
        activity.micBtn.performClick();
        assertEquals(R.drawable.agoff, icon(R.id.micBtn));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, playing.getPlayState());

        activity.micBtn.performClick();
        assertEquals(R.drawable.agon, icon(R.id.micBtn));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, playing.getPlayState());
    }

    @Test
    @Config(shadows = MonoMicrophone.class)
    public void micPlaysInTheFormatThatTheMicrophoneOpensWith() throws Exception {
        micOn();
        // MonoMicrophone gives a working recorder only at 44100 Hz mono, so these values show that
        // the track takes its format from the recorder as opened.
        assertEquals(44100, playing.getSampleRate());
        assertEquals(1, playing.getChannelCount());
    }

    @Test
    public void micButtonWithoutHeadsetOnlyAsksForOne() {
        // With the headset flag off, the press must leave the mic off and the icon unchanged.
        audio.setWiredHeadsetOn(false);
        activity.micBtn.performClick();
        assertEquals("Please plugin headset", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.is_mic_on);
        assertEquals(R.drawable.agoff, icon(R.id.micBtn));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveformViewDrawsWhatTheVisualizerCaptures() throws Exception {
        micOn();
        View view = activity.findViewById(R.id.visulizer);
        // setup() laid the view out, so its size is not zero; this first picture holds whatever
        // earlier captures drew.
        Bitmap before = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(before));
        // Samples of 192 are half way from silence (128) to the top of the range: three quarters
        // down the view.
        DeviceVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // 192 stored in a byte is -64; MicVisualizer adds 128 to get 64, and middle + 64 ×
                // middle / 128 is 1.5 × middle, three quarters of the height.
                Arrays.fill(waveform, (byte) 192);
                return Visualizer.SUCCESS;
            }
        });
        // Delivers one capture to the listener the activity registered, outside the visualizer's
        // own capture rate.
        DeviceVisualizer.last.triggerDataCapture();
        Bitmap after = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(after));
        int x = view.getWidth() / 2, y = view.getHeight() * 3 / 4;
        assertNotEquals(before.getPixel(x, y), after.getPixel(x, y));
        // The new line sits three quarters down, so the pixel a quarter down in the same column is
        // expected to stay the same.
        assertEquals(before.getPixel(x, view.getHeight() / 4), after.getPixel(x, view.getHeight() / 4));
    }

    @Test
    public void equalizerPanelOpensHidesAndSetsTheBands() throws Exception {
        micOn();
        // eqzrBtn toggles the panel while hideBtn only hides it, as the four clicks show.
        activity.eqzrBtn.performClick();
        assertEquals(View.VISIBLE, activity.rlEqualiser.getVisibility());
        activity.hideBtn.performClick();
        assertEquals(View.GONE, activity.rlEqualiser.getVisibility());
        activity.eqzrBtn.performClick();
        assertEquals(View.VISIBLE, activity.rlEqualiser.getVisibility());
        activity.eqzrBtn.performClick();
        assertEquals(View.GONE, activity.rlEqualiser.getVisibility());

        assertEquals(Arrays.asList("30Hz-120Hz", "120Hz-460Hz", "460Hz-1kHz", "1kHz-7kHz", "7kHz-20kHz"),
                Arrays.asList(text(activity.tv1), text(activity.tv2), text(activity.tv3),
                        text(activity.tv4), text(activity.tv5)));
        activity.sb60.setProgress(70);
        activity.sb14000.setProgress(0);
        // Both expectations fit a level of -1500 plus 30 per step of progress: 70 gives 600, and 0
        // gives the lower bound the shadow reports.
        assertEquals(600, activity.equalizer.getBandLevel((short) 0));
        assertEquals(-1500, activity.equalizer.getBandLevel((short) 4));
    }

    @Test
    public void presetPickerAppliesThePickedPreset() throws Exception {
        micOn();
        // Before any pick the label shows the first preset name, index 0.
        assertEquals("Normal", text(activity.presTv));
        activity.presTv.performClick();
        // The label click must start the picker for a result; the request code is checked because
        // the reply comes back under it.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, asked.requestCode);
        // The extra carries the preset names as read from the equalizer, in index order.
        assertEquals(Arrays.asList(DeviceEqualizer.PRESETS), asked.intent.getSerializableExtra("stringList"));

        // The picker is built with the very intent the main screen sent, as the system would
        // deliver it.
        Equaliser picker = Robolectric.buildActivity(Equaliser.class, asked.intent).setup().get();
        ListView list = picker.findViewById(R.id.presetList);
        // Row 2 holds the third preset name, so the result carries that name and index 2.
        shadowOf(list).performItemClick(2);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Voice", result.getStringExtra("preset"));
        assertEquals(2, result.getIntExtra("position", -1));

        // Hands the picker's result back; the main screen must show the name and apply the preset
        // by its index.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals("Voice", text(activity.presTv));
        assertEquals(2, activity.equalizer.getCurrentPreset());
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        // Progress maps one to one onto the music stream's volume.
        activity.vlmSeekBtn.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void recordButtonOpensTheRecorderInsteadOfThisScreen() throws Exception {
        micOn();
        // myThread is private, so reflection reads the capture thread now to check later that it
        // ends.
        Field field = MainUsage.class.getDeclaredField("myThread");
        field.setAccessible(true);
        Thread capture = (Thread) field.get(activity);
        // The press must start the recorder and finish this screen.
        activity.recBtn.performClick();
        assertEquals(Recrdng.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Closing the screen ends the capture and releases the audio chain.
        controller.pause().stop().destroy();
        // join waits at most five seconds; a thread still alive after that fails the next
        // assertion.
        capture.join(5000);
        assertFalse(capture.isAlive());
        // An empty set means every equalizer that queried a parameter has been released.
        assertTrue(DeviceEqualizer.live.isEmpty());
        assertTrue(DeviceVisualizer.last.released);
    }

    @Test
    public void recordingsButtonPausesTheMicAndOpensTheList() throws Exception {
        micOn();
        // The recordings button must turn the mic off and pause the track before it opens the
        // list.
        activity.rcsBtn.performClick();
        assertFalse(activity.is_mic_on);
        assertEquals(R.drawable.agoff, icon(R.id.micBtn));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, playing.getPlayState());
        assertEquals(RecFiles.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareButtonOffersTheShareText() {
        activity.shrBtn.performClick();
        // Sharing goes through a chooser, with the send intent nested under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Download Ear Hearing Pro"));
    }

    @Test
    public void privacyPolicyShowsInADialogThatOkCloses() {
        activity.prvcyPolicy.performClick();
        // The dialog class comes from a library, so its views are found through that library's R
        // ids.
        IOSDialog dialog = (IOSDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Privacy Policy", text(dialog.findViewById(com.quarador.android.widget.iosdialog.R.id.title)));
        assertEquals(activity.getString(R.string.Privacy_policy),
                text(dialog.findViewById(com.quarador.android.widget.iosdialog.R.id.message)));
        Button ok = dialog.findViewById(com.quarador.android.widget.iosdialog.R.id.confirm_btn);
        assertEquals("OK", text(ok));
        ok.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void widgetButtonAsksForOverlayPermissionThenStartsTheWidget() {
        // Without overlay permission the widget button sends the user to the settings screen for a
        // result.
        ShadowSettings.setCanDrawOverlays(false);
        activity.proMicRound.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("You need System Alert Window Permission to do this", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The settings screen returns RESULT_CANCELED whether or not the user grants it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // The permission is still missing, so the result starts nothing and the screen stays open;
        // the result code plays no part.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
        // With the permission granted, the same result must start the widget service and close the
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Application app = activity.getApplication();
        assertEquals(MicWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetTapOpensTheMainScreenWhichStopsTheWidget() {
        Application app = activity.getApplication();
        // The count taken first includes the activity's own window, so the widget is the view at
        // index before.
        int before = windows().size();
        // create() runs the service's onCreate, which adds the overlay view.
        ServiceController<MicWidgetService> service = Robolectric.buildService(MicWidgetService.class).create();
        assertEquals(before + 1, windows().size());
        // The overlay's click listener opens the main screen.
        windows().get(before).performClick();
        assertEquals(MainUsage.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The main screen's onCreate stops the widget's service, which removes the widget.
        assertEquals(MicWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying runs onDestroy, which removes the view, so the count returns to where it
        // started.
        service.destroy();
        assertEquals(before, windows().size());
    }

    @Test
    public void rateItemOpensTheStorePage() {
        // RoboMenu gives onCreateOptionsMenu a menu to inflate into, so findItem can find the rate
        // item.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // true means the activity handled the item.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.rateTheApp)));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the end of the link is checked: its query names this app's package.
        assertTrue(store.getDataString().endsWith("id=com.calvedex.hearing.applicationlivepro"));
    }

    @Test
    public void unpluggingTheHeadsetPausesTheMic() throws Exception {
        micOn();
        // A HEADSET_PLUG broadcast with state 0 means unplugged; the receiver runs once the main
        // looper is idled.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.is_mic_on);
        assertEquals(R.drawable.agoff, icon(R.id.micBtn));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, playing.getPlayState());
    }

    /**
     * An equalizer as devices have one: five bands, three presets and a level range. It keeps
     * the equalizers that are made (each asks for its bands) and not released yet.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * The preset test expects these names in this index order, both in the picker's extra and
         * in its result.
         */
        static final String[] PRESETS = {"Normal", "Bass", "Voice"};
        /**
         * Six edges bound five bands: band b spans EDGES[b] to EDGES[b + 1], in millihertz, the
         * unit Equalizer uses for frequency ranges.
         */
        private static final int[] EDGES = {30000, 120000, 460000, 1800000, 7000000, 20000000};
        /**
         * A concurrent set, since equalizers may be added from the capture thread while the test
         * thread reads the set.
         */
        static final Set<DeviceEqualizer> live = ConcurrentHashMap.newKeySet();

        @Implementation
        @Override
        protected void native_release() {
            // Removing on release is what lets the tests count the equalizers still open.
            live.remove(this);
            super.native_release();
        }

        @Override
        protected java.util.Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Each equalizer queries parameters as it is set up, so this is where it joins the
            // set; adding it again changes nothing.
            live.add(this);
            // duplicate leaves the caller's buffer position alone, and native order reads the ints
            // the way they were packed.
            ByteBuffer asked = parameter.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value;
            // The first int is the parameter code; for per-band and per-preset queries the second
            // int is the index.
            switch (asked.getInt(0)) {
                case 1: // band level range
                    value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500);
                    break;
                case 2: // a band's level
                    // A zeroed two-byte value, so every band's level starts at 0.
                    value = ByteBuffer.allocate(2);
                    break;
                case 4: // a band's frequency range
                    int band = asked.getInt(4);
                    value = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(EDGES[band]).putInt(EDGES[band + 1]);
                    break;
                case 7: // number of presets
                    value = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) PRESETS.length);
                    break;
                case 8: // a preset's name
                    // The name's bytes are copied into 32 bytes, with zeros after the name.
                    value = ByteBuffer.wrap(Arrays.copyOf(PRESETS[asked.getInt(4)].getBytes(), 32));
                    break;
                default:
                    // Codes not handled here fall back to the parent shadow's default.
                    return super.getDefaultParameter(parameter);
            }
            // The puts left the position at the end; rewinding lets the reader start from the
            // first byte.
            value.rewind();
            return java.util.Optional.of(value);
        }
    }

    /** A visualizer that reports a capture size range, as devices do, and keeps the last one made. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Volatile because it is set on whichever thread registers the listener and read on the
         * test thread.
         */
        static volatile DeviceVisualizer last;
        boolean released;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        @Override
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate,
                                             boolean waveform, boolean fft) {
            // Recorded here because registering the capture listener marks the visualizer that the
            // activity actually uses.
            last = this;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }

        @Implementation
        @Override
        protected void native_release() {
            // Lets the record test check that destroying the screen released the visualizer.
            released = true;
            super.native_release();
        }
    }

    /** A microphone that, as on some devices, opens only at 44100 Hz in mono. */
    @Implements(AudioRecord.class)
    public static class MonoMicrophone {
        /**
         * RealObject gives the shadow the AudioRecord it stands behind, so getState can read the
         * rate and channels that record was built with.
         */
        @RealObject
        private AudioRecord record;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A fixed positive size, so buffer sizing gives the same answer for any format asked
            // for.
            return 4096;
        }

        @Implementation
        protected int getState() {
            // Any other rate or channel count reports an uninitialised recorder, so only this
            // format gives a usable one.
            return record.getSampleRate() == 44100 && record.getChannelCount() == 1
                    ? AudioRecord.STATE_INITIALIZED : AudioRecord.STATE_UNINITIALIZED;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            // This shadow's read replaces the source that micOn sets, so it also fills with 7 for
            // micOn's listener to recognise.
            Arrays.fill(data, offset, offset + size, (byte) 7);
            return size;
        }
    }
}
