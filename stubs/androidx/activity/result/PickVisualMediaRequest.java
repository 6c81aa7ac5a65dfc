// Stand-in for androidx.activity's PickVisualMediaRequest: the media type the picker offers.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

public final class PickVisualMediaRequest {
    private final ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;

    private PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    public static final class Builder {
        /**
         * Defaults to images only in this stub, unlike androidx, whose builder defaults to images
         * and video.
         */
        private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
                ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            return new PickVisualMediaRequest(mediaType);
        }
    }
}
