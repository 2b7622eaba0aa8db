package com.zaltefen.asb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the server stand-in, then the launcher as the host opens it; prints the texts the
 * first screen shows and writes a PNG of it (README). Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Uji {

    @Test
    public void start() throws Exception {
        password p = buka(password.class);
        tunggu(() -> p.findViewById(R.id.tvpasswdcs).getVisibility() == View.VISIBLE);
        View root = p.getWindow().getDecorView();
        System.out.println("== " + p.getSupportActionBar().getTitle());
        cetak(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + System.getProperty("start.png"));
    }

    static void cetak(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cetak(((ViewGroup) v).getChildAt(i));
    }
}
