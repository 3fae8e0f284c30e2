/*
 * Plays live microphone sound through a wired headset, with a five-band equalizer, a waveform view
 * and a volume bar on the same screen. The first mic press builds a 44100 Hz track and equalizer,
 * then starts a background thread that picks a working AudioRecord, rebuilds the track in that
 * recorder's format, attaches a fresh equalizer and visualizer, and copies recorder buffers into
 * the track until interrupted. Later presses only pause or resume that track. The track, recorder
 * and equalizer fields are shared by the UI thread and the capture thread. onDestroy interrupts
 * the thread, releases every audio object and unregisters the headset receiver.
 */
package com.calvedex.hearing.applicationlivepro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.calvedex.hearing.applicationlivepro.Eqlzr.Equaliser;
import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.actrecording.Recrdng;
import com.calvedex.hearing.applicationlivepro.change.MicVisualizer;
import com.calvedex.hearing.applicationlivepro.service.MicWidgetService;
import com.quarador.android.widget.iosdialog.IOSDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainUsage extends AppCompatActivity {
    private static final String TAG = "MainUsage";
    /**
     * Sample rate used for the capture buffer size.
     */
    private static final int SAMPLERATE = 8000;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int TRACK_CHANNELS = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * Request code for the overlay settings screen; onActivityResult matches it to retry
     * showWidget.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;
    /**
     * Tried in this order by findAudioRecord, and the first rate that yields an initialized
     * recorder wins.
     */
    private static int[] mSampleRates = new int[]{8000, 11025, 22050, 44100};
    FrameLayout proMicRound;
    /**
     * Set and cleared by micLogic, and cleared again by the rcsBtn click and by the headset-unplug
     * receiver.
     */
    boolean is_mic_on = false;
    boolean is_record_on = false;
    TextView textPro;
    AudioManager audioManager = null;
    private AudioRecord recorder = null;
    private MusicIntentReceiver myReceiver;
    private AudioTrack track = null;
    private Thread myThread;
    private boolean isRunning = false;
    /**
     * Computed once in initScreenViews for 8000 Hz stereo 16-bit; the capture loop uses it as the
     * read length and buffer keeps this size.
     */
    int minBufferSize;
    byte buffer[];
    ImageView micBtn, eqzrBtn, recBtn, rcsBtn, rmvAdsBtn, shrBtn;
    RelativeLayout rlEqualiser;
    ImageView hideBtn;
    Equalizer equalizer;
    TextView presTv;
    SeekBar vlmSeekBtn;
    SeekBar sb60, sb230, sb910, sb3600, sb14000;
    TextView tv1, tv2, tv3, tv4, tv5;
    /**
     * Preset names from initEqualizer, where list index equals the preset number passed to
     * usePreset.
     */
    List<String> stringList = new ArrayList<>();
    /**
     * Placeholders until initEqualizer replaces both with the equalizer's band level range; the
     * seek bar mappings divide by their difference.
     */
    int min_level = 0;
    int max_level = 100;
    boolean is_Equalizer_open = false;
    ShareActionProvider mShareActionProvider;
    LinearLayout prvcyPolicy;
    TextView proMicTvRound;
    private MicVisualizer myVisulizer;
    private Visualizer mVisualizer;
    /**
     * Set true in onCreate; micLogic builds the first track and starts the capture thread only
     * while it is true, then clears it.
     */
    boolean isFirst = false;

    /**
     * Interrupting first lets the capture loop see the flag at its next check before release drops
     * the track and recorder.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // myThread is still null if the mic was never turned on, and the exception from that
            // case is swallowed here.
            myThread.interrupt();
        } catch (Exception e) {
        }

        release();
        unregisterReceiver(myReceiver);

    }

    /**
     * Views are looked up in initScreenViews before callButtons, because every listener set there
     * uses those references.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_usage);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        myReceiver = new MusicIntentReceiver();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        myVisulizer = findViewById(R.id.visulizer);
        isFirst = true;
        initScreenViews();
        callButtons();
        try {
            // Stops the floating service that showWidget starts before finishing this screen;
            // track and recorder are still null here, so the release does nothing on a fresh
            // start.
            stopService(new Intent(MainUsage.this, MicWidgetService.class));
            releaseAudioRecorderTrack();
        } catch (Exception e) {
            Log.e("stopService", e.toString());
        }

    }

    /**
     * Registers for headset plug broadcasts on each resume; onDestroy is where the receiver is
     * unregistered.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);
        super.onResume();
    }

    private void initScreenViews() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        micBtn = findViewById(R.id.micBtn);
        eqzrBtn = findViewById(R.id.eqzrBtn);
        recBtn = findViewById(R.id.recBtn);
        rcsBtn = findViewById(R.id.rcsBtn);
        vlmSeekBtn = findViewById(R.id.vlmSeekBtn);
        rlEqualiser = findViewById(R.id.rlEqualiser);
        hideBtn = findViewById(R.id.hideBtn);
        presTv = findViewById(R.id.presTv);
        sb60 = findViewById(R.id.sb60);
        sb230 = findViewById(R.id.sb230);
        sb910 = findViewById(R.id.sb910);
        sb3600 = findViewById(R.id.sb3600);
        sb14000 = findViewById(R.id.sb14000);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);
        tv5 = findViewById(R.id.tv5);
        shrBtn = findViewById(R.id.shrBtn);
        proMicRound = findViewById(R.id.proMicRound);
        prvcyPolicy = findViewById(R.id.prvcyPolicy);
        // If these three constants change, the read length and the buffer size change with them.
        minBufferSize = AudioRecord.getMinBufferSize(SAMPLERATE,
                RECORDER_CHANNELS,
                AUDIO_ENCODING);
        buffer = new byte[minBufferSize];

    }

    /**
     * Needs mVisualizer already built; initVisualizer calls this before enabling it, since the
     * capture size can only be set while the visualizer is disabled.
     */
    private void setupVisualizerFxAndUI() {

        // Feed the waveform of the attached audio session into the visualizer view.

        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // With waveform on and FFT off, only onWaveFormDataCapture fires, at half the maximum
        // capture rate.
        mVisualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                      int samplingRate) {
                        myVisulizer.updateVisualizer(bytes);


                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);


    }

    /**
     * Disables the equalizer and detaches its listeners before releasing it, and nulls each field
     * so later null checks skip it; runs from onDestroy and from a failed first setup in micLogic.
     */
    public void release() {

        if (equalizer != null) {
            equalizer.setEnabled(false);
            equalizer.setEnableStatusListener(null);
            equalizer.setControlStatusListener(null);
            equalizer.release();
            equalizer = null;

        }
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }


        releaseAudioRecorderTrack();
    }

    /**
     * Without a wired headset it only shows a toast and leaves is_mic_on unchanged; otherwise each
     * press toggles playback.
     */
    void micLogic() {
        if (audioManager.isWiredHeadsetOn()) {


            if (!is_mic_on) {
                is_mic_on = true;
                micBtn.setImageDrawable(getResources().getDrawable(R.drawable.agon));

                if (isFirst) {
                    isFirst = false;
                    try {
                        // getMinBufferSize returns a negative error code for unsupported settings,
                        // so only a positive size builds a track.
                        int bufferSize = AudioTrack.getMinBufferSize(44100,
                                TRACK_CHANNELS, AUDIO_ENCODING);

                        if (bufferSize > 0) {
                            if (track != null) {
                                track.release();
                                track = null;
                            }
                            if (recorder != null) {
                                recorder.release();
                                recorder = null;
                            }

                            // The track buffer is twice the reported minimum. The capture thread
                            // later releases this track and this equalizer and replaces them with
                            // the ones built in findAudioTrack.
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                                    TRACK_CHANNELS, AUDIO_ENCODING, bufferSize * 2, AudioTrack.MODE_STREAM);
                            track.play();
                            // Priority 0, bound to the new track's session so band changes affect
                            // only this playback.
                            equalizer = new Equalizer(0, track.getAudioSessionId());
                            equalizer.setEnabled(true);
                            initEqualizer();

                        }

                    } catch (Exception t) {
                        // Even after this failure the code below still starts the thread, and
                        // runRunnable builds its own recorder and track.
                        release();
                    }

                    // runThread captures a copy of this value, so the loop does not read the field
                    // afterwards.
                    isRunning = true;
                    runThread(isRunning);
                } else {
                    // Resumes the track the capture thread writes to; the thread itself was never
                    // stopped.
                    track.play();
                }

            } else {
                is_mic_on = false;
                micBtn.setImageDrawable(getResources().getDrawable(R.drawable.agoff));
                // Only playback pauses; the capture thread keeps reading and writing.
                track.pause(); //Pause Playback

            }
        } else {
            Toast.makeText(this, "Please plugin headset", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the equalizer panel and keeps is_Equalizer_open in step with its visibility.
     */
    void eqializerLogic() {
        if (!is_Equalizer_open) {
            is_Equalizer_open = true;
            rlEqualiser.setVisibility(View.VISIBLE);
        } else {
            is_Equalizer_open = false;
            rlEqualiser.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the toggle, this always leaves the panel hidden.
     */
    void HideEqualizer() {
        rlEqualiser.setVisibility(View.GONE);
        is_Equalizer_open = false;
    }

    private void callButtons() {

        proMicRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWidget();
            }
        });

        recBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish leads to onDestroy, which releases the audio objects before the recording
                // screen takes the microphone.
                Intent i = new Intent(MainUsage.this, Recrdng.class);
                startActivity(i);
                finish();
            }
        });


        micBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                micLogic();
            }
        });

        rcsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // track is null before the mic was first turned on; the exception is swallowed and
                // the files screen still opens.
                try {
                    track.pause();
                    is_mic_on = false;
                    micBtn.setImageDrawable(getResources().getDrawable(R.drawable.agoff));

                } catch (Exception e) {
                }

                // Opened on top, so this activity and its capture thread stay alive underneath.
                Intent i = new Intent(MainUsage.this, RecFiles.class);
                startActivity(i);


            }
        });
        eqzrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eqializerLogic();

            }
        });

        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideEqualizer();

            }
        });

        shrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
        // The seek bar sets the music stream, which is the stream the tracks play on. The hardware
        // volume keys were pointed at the same stream in onCreate.
        vlmSeekBtn.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        vlmSeekBtn.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        vlmSeekBtn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the music stream volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        progress, 0);


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        prvcyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the privacy text from string resources in a dialog with a single OK
                // button.
                new IOSDialog.Builder(MainUsage.this)
                        .setTitle("Privacy Policy")
                        .setMessage(R.string.Privacy_policy)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

    }

    /**
     * Below API 23 the overlay needs no runtime grant, so the service starts at once; in both
     * start paths this activity finishes and onDestroy releases its audio.
     */
    void showWidget() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startService(new Intent(MainUsage.this, MicWidgetService.class));
            finish();
        } else {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(MainUsage.this, MicWidgetService.class));
                finish();
            } else {
                // The result comes back in onActivityResult, which calls showWidget again once
                // the permission is granted.
                askPermission();
                Toast.makeText(this, "You need System Alert Window Permission to do this", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The package URI opens the overlay settings page for this app directly rather than the whole
     * list.
     */
    private void askPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    /**
     * pause, flush and stop can throw in some track states, so failures there are ignored and
     * release still runs; the recorder is handled only when a track exists.
     */
    void releaseAudioRecorderTrack() {
        if (track != null) {
            try {
                track.pause();           //Pause playback
                track.flush();           //Flush lftover audio data
                track.stop();
            } catch (Exception e) {
            }
            track.release();           //Release resources & Memory
            track = null;
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                }
                recorder.release();
                recorder = null;
            }

        }

    }

    /**
     * Runs on myThread until onDestroy interrupts it. The loop tests the parameter, not the field,
     * so changing the isRunning field after start does not end it.
     */
    public void runRunnable(boolean isRunning) {
        // Runs on the background thread, so recorder, track, equalizer and visualizer built from
        // here are shared with the UI thread.
        Log.e("isRunning", isRunning + "");
        recorder = findAudioRecord();
        if (recorder == null) {
            Log.e(TAG, "findAudioRecord error");
        } else {
            // Replaces the track built in micLogic, or returns it unchanged if the recorder's
            // format is rejected.
            track = findAudioTrack(track);
            if (track == null) {
                Log.e(TAG, "findAudioTrack error");
            } else {
                // The track plays at the rate that the recorder from findAudioRecord settled on.
                track.setPlaybackRate(recorder.getSampleRate());
                // Both objects must be initialized before starting; otherwise only a debug line is
                // logged and the thread ends.
                if ((AudioRecord.STATE_INITIALIZED == recorder.getState())
                        && (AudioTrack.STATE_INITIALIZED == track.getState())) {
                    recorder.startRecording();
                    track.play();


                    // Pipe microphone input straight to the playback track
                    while (isRunning && !Thread.currentThread().isInterrupted()) {
                        // A fresh zero-filled array of the same length each pass; after a failed
                        // read, that zeroed array is what gets written below.
                        buffer = new byte[buffer.length];
                        try {
                            // Reads minBufferSize bytes, which equals buffer.length, so the whole
                            // buffer is filled.
                            recorder.read(buffer, 0, minBufferSize);
                        } catch (Exception e) {
                            try {
                                recorder.stop();
                            } catch (Exception e1) {
                            }
                            try {
                                recorder.release();
                            } catch (Exception e2) {
                            }
                            recorder = null;
                        }

                        try {
                            // In stream mode this write blocks until the track accepts the data,
                            // which paces the loop to the playback rate.
                            track.write(buffer, 0, buffer.length);
                        } catch (Exception e) {
                            try {
                                track.pause();           //Pause playback
                                track.flush();           //Flush lftover audio data
                                track.stop();
                                track.release();
                            } catch (Exception e1) {
                            }
                            // Puts the audio mode back to normal after a failed write; the loop
                            // still continues.
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }
                } else {
                    Log.d(TAG, "Init for Recorder and Track failed");
                }
            }
        }
    }

    /**
     * Sends a plain-text share message through the system chooser.
     */
    private void shareApp() {
        String shareBody = "Download Ear Hearing Pro http://play.google.com/store/apps/details?id=com.calvedex.hearing.applicationlivepro";
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Download Ear Hearing Pro"));
    }

    /**
     * Every seek bar spans 0 to 100 and is mapped linearly onto the equalizer's level range;
     * nothing happens if no equalizer exists.
     */
    public void initEqualizer() {
        if (equalizer != null) {
            sb60.setMax(100);
            sb230.setMax(100);
            sb910.setMax(100);
            sb3600.setMax(100);
            sb14000.setMax(100);
            // Levels come in millibels as a pair of minimum and maximum.
            final short[] level_range = equalizer.getBandLevelRange();
            min_level = level_range[0];
            max_level = level_range[1];

            // Names are appended, so the list grows if this runs again.
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {

                stringList.add(equalizer.getPresetName(i));
            }
            // Selects preset 0 and moves the labels and seek bars to match it.
            equalizerApply(0);
            presTv.setText(stringList.get(0));
            presTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The names go to the picker; its result comes back under request code 123 in
                    // onActivityResult.
                    Intent i = new Intent(MainUsage.this,Equaliser.class);
                    i.putExtra("stringList", (Serializable) stringList);
                    startActivityForResult(i,123);

                }
            });



            // Each listener reads the equalizer field when it fires, so after findAudioTrack swaps
            // in a new equalizer the bars drive the new one.
            sb60.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // With a range of -1500 to 1500, progress 50 gives -1500 + 3000*50/100 = 0 and
                    // progress 100 gives 1500; failures such as a missing band are logged.
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 0, (short) new_level);
                    } catch (Exception e) {
                        Log.e("equalizer", e.toString());
                    }


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {


                }
            });
            // Same mapping as sb60, applied to band 1.
            sb230.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 1, (short) new_level);
                    } catch (Exception e) {
                        Log.e("equalizer", e.toString());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Same mapping, applied to band 2.
            sb910.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 2, (short) new_level);
                    } catch (Exception e) {
                        Log.e("equalizer", e.toString());
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Same mapping, applied to band 3.
            sb3600.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 3, (short) new_level);
                    } catch (Exception e) {
                        Log.e("equalizer", e.toString());
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Same mapping, applied to band 4.
            sb14000.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 4, (short) new_level);
                    } catch (Exception e) {
                        Log.e("equalizer", e.toString());
                    }


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }
    }


    /**
     * Starts a new thread on each call and keeps only the latest in myThread, which onDestroy
     * interrupts.
     */
    private void runThread(final boolean flag) {
        myThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runRunnable(flag);
            }
        });
        myThread.start();
    }

    /**
     * Binds the visualizer to the given audio session, sets capture first, then enables it.
     */
    void initVisualizer(int AudioSession) {


        mVisualizer = new Visualizer(AudioSession);
        setupVisualizerFxAndUI();
        mVisualizer.setEnabled(true);
    }

    /**
     * Returns the passed-in track unchanged if getMinBufferSize reports ERROR_BAD_VALUE. Otherwise
     * it releases that track and the equalizer, builds a new track in the recorder's rate, channel
     * count and sample size, and attaches a new equalizer and visualizer to its session. It
     * returns null if that track fails to initialize.
     */
    public AudioTrack findAudioTrack(AudioTrack mTrack) {
        // A mono recorder gets mono output; any other count falls back to stereo.
        int channels = recorder.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : TRACK_CHANNELS;
        int myBufferSize = AudioTrack.getMinBufferSize(recorder.getSampleRate(),
                channels, recorder.getAudioFormat());

        // Only ERROR_BAD_VALUE is tested here; in that case the old track and equalizer are kept
        // and returned as they were.
        if (myBufferSize != AudioTrack.ERROR_BAD_VALUE) {
            if (mTrack != null) {
                mTrack.release();
            }
            if (equalizer != null) {
                equalizer.release();
            }
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, recorder.getSampleRate(),
                    channels, recorder.getAudioFormat(), myBufferSize, AudioTrack.MODE_STREAM);
            // The new equalizer starts from its own defaults; the seek bars are not re-synced to
            // it here.
            equalizer = new Equalizer(0, mTrack.getAudioSessionId());
            equalizer.setEnabled(true);
            initVisualizer(mTrack.getAudioSessionId());
            // The check runs after the equalizer and visualizer are attached, so they exist even
            // when null is returned.
            if (mTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                Log.e(TAG, "AudioTrack Uninit");
                return null;
            }
        }
        return mTrack;
    }

    /**
     * Tries each rate, 16-bit before 8-bit and stereo before mono, up to 16 combinations, and
     * returns the first recorder that initializes; for example 8000 Hz 16-bit stereo wins if it
     * works. Returns null if none does.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO}) {
                    try {
                        Log.e(TAG, "Attempting rate " + rate + "Hz, bits: "
                                + audioFormat + ", channel: " + channelConfig);
                        int bufferSize = AudioRecord.getMinBufferSize(rate,
                                channelConfig, audioFormat);
                        // Only ERROR_BAD_VALUE skips a combination; exceptions from constructing
                        // the recorder are logged and the search goes on.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            Log.e(TAG, "Found rate " + rate + "Hz, bits: "
                                    + audioFormat + ", channel: "
                                    + channelConfig);
                            AudioRecord myRecord = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC, rate,
                                    channelConfig, audioFormat, bufferSize);
                            if (myRecord.getState() == AudioRecord.STATE_INITIALIZED)
                                return myRecord;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * band holds the low and high edges in millihertz, as returned by getBandFreqRange.
     */
    public String formatBandLabel(final int band[]) {


        return milliHzToString(band[0]) + "-" + milliHzToString(band[1]);
    }

    /**
     * Integer division truncates: 60000 gives "60Hz", 1500000 gives "1kHz", 14000000 gives
     * "14kHz", and anything under 1000 gives an empty string, so a band starting at 0 is labelled
     * like "-120Hz".
     */
    public String milliHzToString(final int milliHz) {
        if (milliHz < 1000) {
            return "";
        } else if (milliHz < 1000000) {
            return (milliHz / 1000) + "Hz";
        } else {
            return (milliHz / 1000000) + "kHz";
        }
    }

    /**
     * A failing preset is logged, and the labels and bars are still refreshed from the equalizer's
     * current levels.
     */
    void equalizerApply(int p) {
        try {
            equalizer.usePreset((short) p);
        } catch (Exception e) {
            Log.e("equalizer_preset", e.toString());
        }

        List<String> strings = new ArrayList<>();

        // One label per band, in band order; the five text views below read the first five.
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            int[] freq_range = equalizer.getBandFreqRange(i);
            strings.add(formatBandLabel(freq_range));
        }

        tv1.setText(strings.get(0));
        tv2.setText(strings.get(1));
        tv3.setText(strings.get(2));
        tv4.setText(strings.get(3));
        tv5.setText(strings.get(4));

        // Centres level 0 at 50: with a range of -1500 to 1500, level 300 gives 300*100/3000 + 50
        // = 60.
        int pos1 = (equalizer.getBandLevel((short) 0) * 100 / (max_level - min_level) + 50);
        sb60.setProgress(pos1);
        int pos2 = (equalizer.getBandLevel((short) 1) * 100 / (max_level - min_level) + 50);
        sb230.setProgress(pos2);
        int pos3 = (equalizer.getBandLevel((short) 2) * 100 / (max_level - min_level) + 50);
        sb910.setProgress(pos3);
        int pos4 = (equalizer.getBandLevel((short) 3) * 100 / (max_level - min_level) + 50);
        sb3600.setProgress(pos4);
        int pos5 = (equalizer.getBandLevel((short) 4) * 100 / (max_level - min_level) + 50);
        sb14000.setProgress(pos5);

    }

    /**
     * Handles two requests: the preset picker and the overlay permission screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The preset picker's other results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 123) {

                // The picker returns the preset name for display and its position, which defaults
                // to 0 if missing.
                presTv.setText(data.getStringExtra("preset"));
                try {
                    equalizerApply(data.getIntExtra("position", 0));
                } catch (Exception e) {
                    Log.e("equalizerApply", e.toString());
                }

            }
        }
        // The overlay settings screen returns no result, so the grant itself is checked.
        if (requestCode == SYSTEM_ALERT_WINDOW_PERMISSION && Settings.canDrawOverlays(this)) {
            showWidget();
        }
    }


    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering in onResume delivers the current
     * state at once and can pause playback immediately.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {
                // state is 0 for unplugged and 1 for plugged; -1 means the extra was absent and
                // falls to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.e(TAG, "Headset is unplugged");
                        // track is null before the mic was first started; that exception is
                        // swallowed.
                        try {
                            track.pause(); //Pause Playback
                            is_mic_on = false;
                            micBtn.setImageDrawable(getResources().getDrawable(R.drawable.agoff));
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        Log.e(TAG, "Headset is plugged");
                        break;
                    default:
                        Log.e(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    /**
     * The rate item opens the app's store listing in a viewing activity; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.rateTheApp:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calvedex.hearing.applicationlivepro")));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
