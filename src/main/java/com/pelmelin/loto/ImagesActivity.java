/*
 * Opens the system photo picker for a single image as soon as it is created and closes right after
 * the user chooses. A chosen image goes back to the caller as a result holding its URI and path.
 */
package com.pelmelin.loto;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class ImagesActivity extends AppCompatActivity {

    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Registers a photo picker activity launcher in single-select mode.
        pickMedia =
            registerForActivityResult( new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if ( uri != null ) {
                    Intent intent = new Intent();
                    intent.putExtra( "URI", uri );
                    intent.putExtra( "PATH", uri.getPath() );
                    setResult( RESULT_OK, intent );
                    finish();
                } else {
                    finish();
                }
            } );

        // The picker is launched straight from onCreate, so this activity shows no screen of its
        // own.
        pickMedia.launch( new PickVisualMediaRequest.Builder().setMediaType( ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE ).build() );
    }
}
