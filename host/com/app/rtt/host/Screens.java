/*
 * Test helpers: idleUntil runs the main looper repeatedly until a condition holds or 15 seconds
 * pass, and save draws a view onto a white bitmap and writes it as a PNG under target/screens.
 */
package com.app.rtt.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, and saves views as PNG files under target/screens. */
public class Screens {

    public static void idleUntil(BooleanSupplier done) {
        // The do-while runs the looper and checks the condition at least once, even if the
        // deadline has already passed; the 50 ms pause gives background threads time to post their
        // results between passes.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait silently, the same as a met condition.
                return;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("Timed out waiting");
    }

    public static File save(View view, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        // The root's width is used when it has been laid out; otherwise 400 px.
        int width = view.getRootView().getWidth() > 0 ? view.getRootView().getWidth() : 400;
        // A view that has not been laid out is measured at that width and at most 760 px tall,
        // then laid out at that size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // The height is kept at least 1 because a bitmap cannot have zero height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the process's working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
