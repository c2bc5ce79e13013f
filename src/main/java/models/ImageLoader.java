package models;

import callbacks.LoadCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picked image off the main thread and shows it in an ImageView as a BitmapDrawable.
 */
public class ImageLoader {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The image is set and onSuccess called on the main thread; an unreadable or undecodable file
     * calls onError instead and leaves the view as it was.
     */
    public void load(Request request, ImageView view, LoadCallback callback) {
        new Thread(() -> {
            try {
                Bitmap bitmap = decode(request.path);
                mainHandler.post(() -> {
                    view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    callback.onSuccess();
                });
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> callback.onError(e));
            }
        }).start();
    }

    private Bitmap decode(String path) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);

            if (bitmap == null) {
                throw new IOException("Cannot decode image: " + path);
            }

            return bitmap;
        }
    }

    /**
     * What to load: the picked image's uri string.
     */
    public static class Request {
        public final String path;

        public Request(String path) {
            this.path = path;
        }
    }
}
