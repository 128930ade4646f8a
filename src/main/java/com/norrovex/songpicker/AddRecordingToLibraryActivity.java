package com.norrovex.songpicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class AddRecordingToLibraryActivity extends Activity {
    public static final String TAG = "AddRecordingToLibraryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "AddRecordingToLibraryActivity.onCreate");

        // A missing PARAM_KEY_URI extra gives null, so new File throws NullPointerException; it is
        // caught and printed, and no scan is broadcast. The activity finishes either way.
        try{
            //Extract the recording file path and hand it to the media scanner
            String recordingFileUri = getIntent().getStringExtra("PARAM_KEY_URI");
            Intent addToLibIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The extra must be a filesystem path; it is wrapped as a file URI.
            addToLibIntent.setData(Uri.fromFile(new File(recordingFileUri)));
            sendBroadcast(addToLibIntent);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finish();
    }
}
