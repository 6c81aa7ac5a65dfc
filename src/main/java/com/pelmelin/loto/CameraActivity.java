/*
 * Takes one photo with the system camera into a new file in the app's external Pictures directory
 * and returns both its content URI and its file path to the caller.
 */
package com.pelmelin.loto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class CameraActivity extends AppCompatActivity {
    /**
     * Registered on every creation, so a recreated screen still receives the pending camera
     * result.
     */
    private ActivityResultLauncher<Uri> takePictureLauncher;
    /**
     * File path of the photo; saved under "PATH" across recreation and set by createImageUri only
     * when no saved path exists.
     */
    private String path;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URI is created before launching, so the callback returns the same file the camera
        // wrote to. A screen recreated while the camera is in front keeps that file and waits for
        // the camera's result instead of starting it again.
        if (savedInstanceState != null)
            path = savedInstanceState.getString("PATH");
        final Uri imageUri = path == null ? createImageUri()
                : FileProvider.getUriForFile(this, "com.pelmelin.loto.provider", new File(path));
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                result -> {
                    // On success the URI and path go back under "URI" and "PATH"; otherwise the
                    // screen finishes without setting a result, so the caller sees
                    // RESULT_CANCELED.
                    if (result) {
                        Intent intent = new Intent();
                        intent.putExtra("URI", imageUri);
                        intent.putExtra("PATH", path);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        finish();
                    }
                });
        if (savedInstanceState == null)
            takePictureLauncher.launch(imageUri);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PATH", path);
    }

    private Uri createImageUri() {
        // The current time in milliseconds names the file, so photos taken in different
        // milliseconds get different files.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        File image = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), timeStamp+".jpg");
        path = image.getPath();
        return FileProvider.getUriForFile(this, "com.pelmelin.loto.provider", image);
    }
}
