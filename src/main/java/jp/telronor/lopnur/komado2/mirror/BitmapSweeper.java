/*
 * Recycles bitmaps away from the caller's thread. throwAway queues a bitmap, and run, which is
 * handed to the ThreadWrapper built in start, takes and recycles each one while isContinue holds.
 * stop recycles whatever is still queued.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Bitmap;

import java.util.concurrent.LinkedBlockingQueue;

import jp.telronor.lopnur.common.ThreadWrapper;

public class BitmapSweeper implements Runnable {

    private final LinkedBlockingQueue<Bitmap> queue = new LinkedBlockingQueue<>();
    private ThreadWrapper thread;

    public void throwAway(Bitmap bitmap) {
        try {
            this.queue.put(bitmap);
        } catch (InterruptedException e) {
            // put on this unbounded queue only throws when interrupted, so the bitmap is recycled
            // right away on the caller's thread instead.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void run() {
        try {
            while (this.thread.isContinue()) {
                Bitmap bitmap = this.queue.take();
                // The check skips bitmaps that stop or other code has already recycled.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        catch (InterruptedException e) {
        }
    }

    public void start() {
        try {
            // Stops any earlier wrapper and recycles its queued bitmaps before a new wrapper takes
            // its place.
            stop();
        } catch (InterruptedException e) {
        }

        this.thread = new ThreadWrapper(this);
        this.thread.start();
    }

    public void stop() throws InterruptedException {
        if (this.thread != null) {
            this.thread.stop();
        }

        for (Bitmap bitmap : this.queue) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
