/*
 * Robolectric tests that drive the Recrdng activity through its buttons and check the recorder
 * state, the output file, the toast text and which views are visible. Each test gets a fresh
 * activity from open() and destroys it in close(). The DeviceMediaRecorder shadow, registered in
 * @Config, makes prepare create the output file and makes stop throw as a device recorder does, so
 * the failure paths can be reached. Tests advance ShadowSystemClock before a stop that must
 * succeed. record() is the shared way in: it plugs in a headset first, because without one the
 * record button only asks for a headset.
 */
package com.calvedex.hearing.applicationlivepro.actrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;

import com.calvedex.hearing.applicationlivepro.activities.MainUsage;
import com.calvedex.hearing.applicationlivepro.activities.RecFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecrdngTest.DeviceMediaRecorder.class)
public class RecrdngTest {
    private ActivityController<Recrdng> controller;
    private Recrdng activity;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        controller = Robolectric.buildActivity(Recrdng.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * The shadow is taken right after the click, while activity.mediaRecorder is still set; the
     * tests expect that field to be null once the recorder is stopped or released.
     */
    private ShadowMediaRecorder record() {
        activity.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        activity.recBtn.performClick();
        return shadowOf(activity.mediaRecorder);
    }

    /**
     * Requires exactly VISIBLE.
     */
    private void assertShown(View... views) {
        for (View view : views) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    /**
     * Requires exactly GONE, so a view left INVISIBLE fails the check.
     */
    private void assertHidden(View... views) {
        for (View view : views) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void recordThenStopSavesAFileInVoices() {
        assertShown(activity.recBtn);
        assertHidden(activity.imgStop, activity.imgPause, activity.imgResume);
        ShadowMediaRecorder recorder = record();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        String path = recorder.getOutputPath();
        String voices = new File(Environment.getExternalStorageDirectory(), "voices").getPath();
        // The name must be five letters from A to P followed by AudioRecord.wav, directly inside
        // the voices folder, for example voices/ABCDEAudioRecord.wav. Pattern.quote makes every
        // character of the folder path literal, and the path doubles as the failure message.
        assertTrue(path, Pattern.matches(Pattern.quote(voices + "/") + "[A-P]{5}AudioRecord\\.wav", path));
        assertTrue(new File(voices).isDirectory());
        assertShown(activity.imgStop, activity.imgPause);
        assertHidden(activity.recBtn);

        // One second has to pass between start and stop; otherwise the shadow's stop throws "stop
        // failed." and the save path is never reached.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.imgStop.performClick();
        assertTrue(new File(path).exists());
        assertEquals("Recording saved :- " + path, ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(activity.mediaRecorder);
        assertShown(activity.recBtn);
        assertHidden(activity.imgStop, activity.imgPause, activity.imgResume);
    }

    @Test
    public void aRecordingThatFailsIsNotReportedAsSaved() throws Exception {
        // The folder can't be written: prepare fails.
        File voices = new File(Environment.getExternalStorageDirectory(), "voices");
        // A plain file named voices sits where the folder should be. Opening the output path below
        // it fails, so the shadow's prepare throws before recording starts.
        assertTrue(voices.createNewFile());
        activity.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        activity.recBtn.performClick();
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mediaRecorder);
        assertShown(activity.recBtn);
        assertHidden(activity.imgStop, activity.imgPause);

        // Stop before any audio is captured: stop fails.
        assertTrue(voices.delete());
        ShadowMediaRecorder recorder = record();
        String path = recorder.getOutputPath();
        assertTrue(new File(path).exists());
        activity.imgStop.performClick();
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(activity.mediaRecorder);
        assertFalse(new File(path).exists());
    }

    @Test
    public void recordWithoutHeadsetOnlyAsksForOne() {
        activity.getSystemService(AudioManager.class).setWiredHeadsetOn(false);
        activity.recBtn.performClick();
        assertEquals("Please plugin headset", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mediaRecorder);
        assertShown(activity.recBtn);
    }

    @Test
    public void pauseAndResumeKeepTheRecordedTime() {
        record();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        activity.imgPause.performClick();
        assertShown(activity.imgResume, activity.imgStop);
        assertHidden(activity.imgPause);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        activity.imgResume.performClick();
        assertShown(activity.imgPause, activity.imgStop);
        assertHidden(activity.imgResume);
        // The chronometer goes on from the 5 s recorded before the pause.
        assertEquals(SystemClock.elapsedRealtime() - 5000, activity.chronometer.getBase());
    }

    @Test
    public void recordingsButtonReleasesTheRecorderAndOpensTheList() {
        ShadowMediaRecorder recorder = record();
        // Time is advanced so that the stop reached through this button would not throw.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.rcsBtn.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(RecFiles.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backButtonAndBackKeyGoToTheMainScreen() {
        activity.imgBack.performClick();
        assertEquals(MainUsage.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second activity is built because the first is already finishing after the back button
        // was clicked.
        Recrdng other = Robolectric.buildActivity(Recrdng.class).setup().get();
        other.onBackPressed();
        assertEquals(MainUsage.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    /**
     * A recorder as devices have one: prepare opens the output file, and stop fails when the
     * recorder is not recording or has captured nothing yet.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        /**
         * elapsedRealtime at the last start(); stop compares it with the current time.
         */
        private long started;

        @Implementation
        @Override
        protected void prepare() {
            try {
                // Opening with "rw" creates the file, or fails when the parent is missing or is
                // not a folder. The file is closed at once because only its existence matters.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // The IOException is wrapped unchecked so that it leaves prepare as a failure the
                // activity sees.
                throw new UncheckedIOException(e);
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            started = SystemClock.elapsedRealtime();
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // Stopping a recorder that is not recording is rejected, as MediaRecorder does on a
            // device.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            // An unchanged clock since start stands for a recording with no audio captured, so
            // this stop fails as an empty device recording would.
            if (SystemClock.elapsedRealtime() == started) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }
}
