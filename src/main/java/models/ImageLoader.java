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

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picked image off the main thread and shows it in an ImageView as a BitmapDrawable.
 * Large images are scaled down by powers of two to at most MAX_SIZE pixels a side.
 */
public class ImageLoader {
    private static final int MAX_SIZE = 2048;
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
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (InputStream in = open(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        options.inSampleSize = 1;

        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;

        try (InputStream in = open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

            if (bitmap == null) {
                throw new IOException("Cannot decode image: " + path);
            }

            return bitmap;
        }
    }

    /**
     * "content:", "file:" and "android.resource:" paths go through the content resolver; anything
     * else is a file path.
     */
    private InputStream open(String path) throws IOException {
        if (path.startsWith("content:") || path.startsWith("file:") || path.startsWith("android.resource:")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));

            if (in == null) {
                throw new IOException("Cannot open " + path);
            }

            return in;
        }

        return new FileInputStream(path);
    }

    /**
     * What to load: a file path or a content/file uri string.
     */
    public static class Request {
        public final String path;

        public Request(String path) {
            this.path = path;
        }
    }
}
