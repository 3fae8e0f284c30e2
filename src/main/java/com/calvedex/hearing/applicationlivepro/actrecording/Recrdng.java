/*
 * Records microphone audio into the "voices" folder on external storage while a chronometer shows
 * the elapsed time. The record button starts only when a wired headset is plugged in.
 * startRecording then builds a random file name, configures a new MediaRecorder through
 * MediaRecorderReady and starts it; stopRecord and releaseMediaRecorder stop and release it. Pause
 * and resume act on the recorder and the chronometer together, sharing timeWhenStopped, and pause
 * is offered only on API 24 and above. The recordings button, like onDestroy, releases the
 * recorder before leaving.
 */
package com.calvedex.hearing.applicationlivepro.actrecording;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.activities.MainUsage;
import com.calvedex.hearing.applicationlivepro.activities.RecFiles;
import com.calvedex.hearing.applicationlivepro.service.RecordingWidgetService;

import java.io.File;
import java.util.Random;

public class Recrdng extends AppCompatActivity {
    Chronometer chronometer;
    /**
     * Chronometer offset in milliseconds, zero or negative: pause stores base minus now, and
     * resume and startRecording set the base to now plus this value. For example, a pause after 10
     * s stores -10000, so resuming at time T sets the base to T - 10000 and the display continues
     * from 00:10.
     */
    long timeWhenStopped = 0;

    ImageView imgPause, imgResume, imgStop, rcsBtn, recBtn, imgBack;

    MediaRecorder mediaRecorder;
    Random random;
    /**
     * Delay in milliseconds between runs of updateVisualizer.
     */
    public static final int REPEAT_INTERVAL = 40;
    private Handler handler;
    String AudioSavePathInDevice = "";
    /**
     * Alphabet for CreateRandomAudioFileName; each character of a file name is drawn from it.
     */
    String RandomAudioFileName = "ABCDEFGHIJKLMNOP";

    SharedPreferences ad_prefrnce;
    SharedPreferences.Editor ad_edtr;
    private static final String PREFERENCE_AD = "PURCH_ADS";
    private static final String AD_KEY="PurchAdIs";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recrdng);

        ad_prefrnce = getApplicationContext().getSharedPreferences(PREFERENCE_AD  , Context.MODE_PRIVATE);
        ad_edtr = ad_prefrnce.edit() ;
        imgStop = findViewById(R.id.imgStop);
        imgPause = findViewById(R.id.imgPause);
        imgResume = findViewById(R.id.imgResume);
        recBtn = findViewById(R.id.recBtn);
        chronometer = findViewById(R.id.chronometer);
        rcsBtn = findViewById(R.id.rcsBtn);
        imgBack = findViewById(R.id.imgBack);


        chronometer.setVisibility(View.VISIBLE);
        random = new Random();

        // audioManager is declared further down; it must be set here before the record button's
        // listener calls isWiredHeadsetOn.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                Recrdng.this.chronometer = chronometer;

            }
        });

        recBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording needs a wired headset; without one, only a toast is shown and nothing
                // starts.
                if (audioManager.isWiredHeadsetOn()) {

                    // Pause is shown only where MediaRecorder.pause exists, API 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imgPause.setVisibility(View.VISIBLE);
                    } else {
                        imgPause.setVisibility(View.GONE);
                    }

                        startRecording();
                } else {
                    Toast.makeText(Recrdng.this, "Please plugin headset", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Sets the initial state: pause and resume are hidden at API 24 and below; on 24, the
        // record click above shows pause again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            imgPause.setVisibility(View.GONE);
            imgResume.setVisibility(View.GONE);
        }

        imgPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaRecorder != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // A failed pause is only logged; the buttons and chronometer still switch
                        // to the paused state.
                        try {
                            mediaRecorder.pause();
                        } catch (Exception ignored) {
                            Log.e("pause error", ignored.toString());
                        }
                        imgStop.setVisibility(View.VISIBLE);
                        imgPause.setVisibility(View.GONE);
                        imgResume.setVisibility(View.VISIBLE);

                        // Stores the negative of the elapsed time so that resume can rebuild the
                        // base from it.
                        timeWhenStopped = chronometer.getBase() - SystemClock.elapsedRealtime();
                        chronometer.stop();
                    } else {
                        Toast.makeText(Recrdng.this, "Pause feature works on API level 24 or higher",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        imgResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from resume is swallowed, so the buttons and chronometer still
                // change even if the recorder did not resume.
                try {
                    mediaRecorder.resume();
                } catch (Exception ignored) {
                }
                imgStop.setVisibility(View.VISIBLE);
                imgResume.setVisibility(View.GONE);
                imgPause.setVisibility(View.VISIBLE);
                // Moves the base forward by the paused interval, so the display continues from
                // where pause stopped it.
                chronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                chronometer.start();
            }
        });

        imgStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // releaseMediaRecorder deletes the file when the recorder cannot stop, so the
                // existence check then reports failure.
                stopRecord();
                if (new File(AudioSavePathInDevice).exists()) {
                    Toast.makeText(Recrdng.this, "Recording saved :- " + AudioSavePathInDevice, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Recrdng.this, "Recording failed", Toast.LENGTH_LONG).show();
                }
            }
        });

        rcsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops and releases any running recording before RecFiles lists the folder; the
                // buttons here are not reset.
                releaseMediaRecorder();
                Intent i = new Intent(Recrdng.this, RecFiles.class);
                startActivity(i);

            }
        });

        imgBack.setColorFilter(Color.parseColor("#ffffff"));
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Recrdng.this, MainUsage.class);
                startActivity(i);
                finish();
            }
        });

        handler = new Handler();
    }

    /**
     * Request code sent with the overlay settings screen in askPermission.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;

    /**
     * Below API 23, where Settings.canDrawOverlays does not exist, the service starts directly. On
     * newer versions it starts only once overlays are allowed; otherwise the settings screen opens
     * and a toast explains why.
     */
    void showWidget() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e("2", "yes");

            startService(new Intent(this, RecordingWidgetService.class));
        } else {
            if (Settings.canDrawOverlays(this)) {
                Log.e("3", "yes");

                startService(new Intent(this, RecordingWidgetService.class));
            } else {
                Log.e("4", "yes");

                askPermission();
                Toast.makeText(this, "You need System Alert Window Permission to do this", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void askPermission() {
        // Opens the overlay settings page for this app's own package.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainUsage is started and this activity finishes.
        super.onBackPressed();
        Intent i = new Intent(this, MainUsage.class);
        startActivity(i);
        finish();

    }

    /**
     * Reads the recorder's peak amplitude and reposts itself every REPEAT_INTERVAL ms until
     * releaseMediaRecorder removes the callback.
     */
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            mediaRecorder.getMaxAmplitude();
            handler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    /**
     * The setters follow MediaRecorder's required order of audio source, output format, encoder
     * and output file, all before prepare is called in startRecording. Any failure is only logged.
     */
    public void MediaRecorderReady() {
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(AudioSavePathInDevice);
        } catch (Exception e) {
            Log.e("mediaRecorder OkeyF", e.getMessage().toString());
        }
    }

    /**
     * Builds a name of length characters, each drawn independently from the 16-letter alphabet;
     * the length 5 used by startRecording gives 16^5 = 1,048,576 possible names.
     */
    public String CreateRandomAudioFileName(int length) {
        StringBuilder stringBuilder = new StringBuilder(length);
        int i = 0;
        while (i < length) {
            stringBuilder.append(RandomAudioFileName.
                    charAt(random.nextInt(RandomAudioFileName.length())));
            i++;
        }
        return stringBuilder.toString();
    }

    /**
     * Asks the media scanner to index the path; the completion callback does nothing.
     */
    public void scanFile(File file) {
        MediaScannerConnection.scanFile(this,
                new String[]{file.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    AudioManager audioManager = null;

    public void startRecording() {
        recBtn.setVisibility(View.GONE);
        imgStop.setVisibility(View.VISIBLE);


        // Creates the voices folder if needed; the result of mkdir is not checked.
        File f = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath() + File.separator + "voices");

        if (!f.exists()) {
            f.mkdir();
        }

        // Each recording gets a new path made of five random letters plus a fixed suffix.
        AudioSavePathInDevice =
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "voices" +
                        "/" + CreateRandomAudioFileName(5) + "AudioRecord.wav";

        File currentAudio = new File(AudioSavePathInDevice);
        // The file is scanned here before the recorder writes anything, and again in stopRecord
        // after recording ends.
        scanFile(currentAudio);

        // Stops and releases any earlier recorder before MediaRecorderReady replaces the field;
        // errors from stopping an idle recorder are ignored.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Exception e) {

            }
        }

        MediaRecorderReady();

        try {

            // prepare must succeed before start; any failure in this block goes to the catch,
            // where stopRecord resets the buttons and releases the recorder.
            mediaRecorder.prepare();
            chronometer.setVisibility(View.VISIBLE);

            // timeWhenStopped is zero after stopRecord, so a recording started after a stop begins
            // at 00:00.
            chronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            chronometer.start();
            mediaRecorder.start();
            handler.post(updateVisualizer);

        } catch (Exception e) {
            Log.e("mediaRecorder", e.toString());
            stopRecord();
            Toast.makeText(this, "Recording failed", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Resets the buttons to the idle state, finishes and releases the recorder, rescans the file,
     * and clears the pause offset so the next recording starts from zero.
     */
    void stopRecord() {
        imgStop.setVisibility(View.GONE);
        imgPause.setVisibility(View.GONE);
        imgResume.setVisibility(View.GONE);
        recBtn.setVisibility(View.VISIBLE);

        releaseMediaRecorder();
        scanFile(new File(AudioSavePathInDevice));
        timeWhenStopped = 0 ;
        chronometer.stop();
        chronometer.setText("00:00");


    }

    void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // Removed first, so updateVisualizer does not run against a released or null recorder.
            handler.removeCallbacks(updateVisualizer);
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                // stop throws when nothing was captured yet; the file it leaves is not playable.
                Log.e("stop error", e.toString());
                new File(AudioSavePathInDevice).delete();
            }
            mediaRecorder.release();
            // Setting the field to null makes later calls, such as onDestroy after a stop, skip
            // this block.
            mediaRecorder = null;

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the microphone if the activity ends while recording.
        releaseMediaRecorder();
    }
}
