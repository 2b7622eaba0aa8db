// Stand-in for SmartImageView of the android-smart-image-view library, which no registry serves:
// an ImageView that loads the image at a URL in the background and shows it.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
    private static final ExecutorService pool = Executors.newFixedThreadPool(2);

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call in this stub downloads and decodes the image again and keeps no cache, unlike the
     * library's SmartImageView, which keeps fetched images in memory and on disk.
     */
    public void setImageUrl(final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) main.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(b);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
