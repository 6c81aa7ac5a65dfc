// Stand-in for androidx.activity's ActivityResultContracts: the camera (TakePicture) and the image
// picker (PickVisualMedia) contracts.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    public static class TakePicture extends ActivityResultContract<Uri, Boolean> {
        @Override
        public Intent createIntent(Context context, Uri input) {
            return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, input)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK;
        }
    }

    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
        public interface VisualMediaType {
            String getMimeType();
        }

        public static final class ImageOnly implements VisualMediaType {
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }

            @Override
            public String getMimeType() {
                return "image/*";
            }
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            // Always uses the system photo picker action here, unlike androidx, which falls back
            // to a document-opening intent where the picker is not available.
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.getMediaType().getMimeType());
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }
}
