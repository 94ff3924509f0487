/*
 * On SDK 31 and up, replaces the ImageDecoder creation from a file descriptor with a read of the
 * file's bytes that goes through the byte-array overload.
 */
package jp.co.soltavex.legemon.android;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's default graphics decode no image from a file descriptor on SDK 31 and up, which
 * is how ImageView.setImageURI reads a file; this reads the file's bytes, which they do decode.
 */
@Implements(value = ImageDecoder.class, minSdk = 31, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        // The length argument is not used; everything from the descriptor's current position to
        // its end is read.
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
