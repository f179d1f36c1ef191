/*
 * Decodes received screen images on a fixed pool of worker threads and hands the bitmaps to a
 * listener in ascending serial order. put copies each encoded frame into one of numThread + 1
 * pooled StretchBuffers and queues it. Each DecodeRunner takes a frame, decodes it as JPG, PNG or
 * raw RGB565, and passes the result to fireOnDecodeComplete before returning the buffer to the
 * pool. fireOnDecodeComplete parks results in a serial-ordered priority queue and releases only
 * those that no in-progress decode could precede. put blocks while every pooled buffer is in use.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.telronor.lopnur.common.StretchBuffer;
import jp.telronor.lopnur.common.ThreadWrapper;
import jp.telronor.lopnur.komado2.mirror.communication.RequestMaker;

/**
 * Decodes images
 */
public class ImageDecoder {
    public static final int TIMEOUT = 10;

    /** bitmap config of decoded images */
    public static final Bitmap.Config ColorDepth = Bitmap.Config.RGB_565;

    /** bitmap config of decoded images with alpha */
    public static final Bitmap.Config ColorDepthWithAlpha = Bitmap.Config.ARGB_8888;

    private final OnDecodeComplete onDecodeCompleteListener;
    private final BitmapRecycler bitmapRecycler;
    private SourceDataManager sourceDataManager;
    private final LinkedBlockingQueue<SourceData> sourceQueue;
    private final DecodeRunner[] runners;

    // decodeComplete submit用待ち行列
    private PriorityQueue<Pair<ScreenImageProp, Bitmap>> waitingQueue;

    public ImageDecoder(OnDecodeComplete onDecodeCompleteListener, int numThread, BitmapRecycler bitmapRecycler) {
        this.waitingQueue = new PriorityQueue<>(11,
                new ScreenComparator());
        this.onDecodeCompleteListener = onDecodeCompleteListener;
        this.bitmapRecycler = bitmapRecycler;
        // One more slot than threads lets a frame wait in the queue while every runner is busy;
        // with 2 threads there are 3 buffers and a 3-slot queue.
        final int sourceQueueSize = numThread + 1;
        this.sourceDataManager = new SourceDataManager(sourceQueueSize);
        this.sourceQueue = new LinkedBlockingQueue<SourceData>(sourceQueueSize);
        this.runners = new DecodeRunner[numThread];
        for (int i = 0; i < numThread; i ++) {
            runners[i] = new DecodeRunner();
        }
    }

    /**
     * Clearing under the decoder's lock drops results still held back from a previous run before
     * the runners start again.
     */
    public synchronized void start() {
        waitingQueue.clear();
        for (DecodeRunner runner : runners) {
            runner.start();
        }
    }

    /**
     * Runners are stopped one after another; an interruption is logged and not rethrown, and the
     * loop does not reach the runners after it.
     */
    public void stop() throws InterruptedException {
        try {
            for (DecodeRunner runner : runners) {
                runner.stop();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the frame into a pooled buffer, so the caller may reuse imageBuffer once this
     * returns; the copy reads imageBuffer from its position to its limit and leaves its position
     * at the limit. Blocks in take while all pooled buffers are held by queued or decoding frames.
     */
    public void put(ScreenImageProp prop, ByteBuffer imageBuffer) throws InterruptedException {
        if (imageBuffer != null) {
            SourceData src = sourceDataManager.take(imageBuffer, prop);
            // add cannot overflow: every queued SourceData holds one of the pooled buffers, and
            // the pool has exactly as many buffers as the queue has slots.
            sourceQueue.add(src);
        } else {
            // A frame without data still passes through the ordering step, so the listener
            // receives a null bitmap in its serial position.
            fireOnDecodeComplete(prop, null);
        }
    }

    public static class SourceData {
        private final StretchBuffer stretchBuffer;
        private final ByteBuffer buffer;
        private final ScreenImageProp prop;

        public SourceData(StretchBuffer stretchBuffer, ByteBuffer imageBuffer, ScreenImageProp prop) {
            this.stretchBuffer = stretchBuffer;
            // Sized to the source limit and then filled with the remaining bytes; flip sets the
            // limit to the bytes copied and the position to zero, so the decoder reads exactly the
            // frame.
            this.buffer = stretchBuffer.alloc(imageBuffer.limit());
            this.buffer.put(imageBuffer);
            ((Buffer) this.buffer).flip();
            this.prop = prop;
        }

        public StretchBuffer getStretchBuffer() {
            return this.stretchBuffer;
        }

        public ByteBuffer getBuffer() {
            return this.buffer;
        }

        public ScreenImageProp getProp() {
            return this.prop;
        }
    }

    private static class SourceDataManager {
        private final LinkedBlockingQueue<StretchBuffer> stretchBufferQueue;

        public SourceDataManager(int sourceQueueSize) {
            this.stretchBufferQueue = new LinkedBlockingQueue<StretchBuffer>(sourceQueueSize);
            for (int i = 0; i < sourceQueueSize; i ++) {
                // Each pooled buffer starts at 655360 bytes; the pool size caps how many frames
                // can be queued or decoding at once.
                this.stretchBufferQueue.add(new StretchBuffer(655360, 1.2f));
            }
        }

        public SourceData take(ByteBuffer buffer, ScreenImageProp prop) throws InterruptedException {
            StretchBuffer stretchBuffer = stretchBufferQueue.take();
            return new SourceData(stretchBuffer, buffer, prop);
        }

        public void put(SourceData srcData) throws InterruptedException {
            stretchBufferQueue.put(srcData.getStretchBuffer());
        }
    }

    private class DecodeRunner implements Runnable {
        private SourceData sourceData = null;
        private ThreadWrapper thread = new ThreadWrapper(this);

        public DecodeRunner() {
        }

        public void start() {
            thread.start();
        }

        public void stop() throws InterruptedException {
            thread.stop();
        }

        @Override
        public void run() {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                while (thread.isContinue()) {
                    // The same Options object is reused and passed to the recycler on every
                    // decode, so its base settings are reapplied on each pass.
                    options.inScaled = false;
                    options.inPurgeable = false;
                    options.inPreferQualityOverSpeed = false;
                    options.inPreferredConfig = ColorDepth;

                    SourceData srcData = sourceQueue.take();
                    // Recording the frame before decoding lets getSeral report its serial to fire
                    // calls from other runners, which holds back later frames until this one is
                    // delivered.
                    this.sourceData = srcData;
                    Bitmap bitmap = decodeRecvBitmap(srcData.getProp(), srcData.getBuffer(), options);

                    fireOnDecodeComplete(srcData.getProp(), bitmap);
                    // Cleared only after this frame's own fire call, so during that call this
                    // runner reports the same serial and does not lower the minimum.
                    synchronized (this) {
                        this.sourceData = null;
                    }
                    // Returning the buffer last wakes a put blocked in take.
                    sourceDataManager.put(srcData);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Long.MAX_VALUE for an idle runner means it never holds back delivery.
         */
        public synchronized long getSeral() {
            if (sourceData == null) {
                return Long.MAX_VALUE;
            } else {
                return sourceData.getProp().getSerial();
            }
        }
    }

    /**
     * Delivers, in ascending order, every waiting result whose serial is no greater than this
     * result's serial or the serial of any frame still being decoded. Example: runners decode 5
     * and 7, and 7 finishes first. The minimum is min(7, 5, 7) = 5, so 7 waits. When 5 finishes,
     * the other runner is idle (MAX_VALUE), so the minimum is 5. Frame 5 is delivered, and 7 stays
     * queued until a later call whose minimum reaches 7. This runs under the decoder's lock, so
     * listener calls never overlap.
     */
    private synchronized void fireOnDecodeComplete(ScreenImageProp prop, Bitmap bitmap) {
        waitingQueue.add(new Pair<>(prop, bitmap));

        // 所持しているDecodeRunnerの作業をふくめて、この値以前のFrameがいずれ来ることはない
        long minSerial = prop.getSerial();
        for (DecodeRunner runner : runners) {
            minSerial = Math.min(minSerial, runner.getSeral());
        }

        while (!waitingQueue.isEmpty() && waitingQueue.peek().first.getSerial() <= minSerial) {
            Pair<ScreenImageProp, Bitmap> wImage = waitingQueue.poll();
            onDecodeCompleteListener.onDecodeComplete(this, wImage.first, wImage.second);
        }
    }

    private Bitmap decodeRecvBitmap(ScreenImageProp prop, ByteBuffer buffer, BitmapFactory.Options options) {
        // Recycle options are built from the frame rect before the codec is checked; only the
        // JPG/PNG branch uses them.
        BitmapFactory.Options o = bitmapRecycler.setupRecycleOptions(options, prop.getRect().width(), prop.getRect().height());

        if (prop.getCodec() == RequestMaker.Codec.JPG || prop.getCodec() == RequestMaker.Codec.PNG) {
            // Decodes straight from the buffer's backing array, starting at arrayOffset plus
            // position, so the buffer must be array-backed; BitmapFactory returns null for data it
            // cannot decode.
            return BitmapFactory.decodeByteArray(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), o);
        } else if (prop.getCodec() == RequestMaker.Codec.RGB565) {
            return decodeFromRGB565(prop, buffer);
        } else {
            // Unknown codecs give a null bitmap, which the runner still delivers.
            return null;
        }
    }

    /**
     * Raw pixels are sized by the view rect, not the frame rect used for recycling.
     * copyPixelsFromBuffer needs two bytes per pixel from the buffer position, so a 100 x 50 view
     * needs 10000 bytes, and fewer throws.
     */
    private static Bitmap decodeFromRGB565(ScreenImageProp prop, ByteBuffer bbuffer) {
        Bitmap bitmap = Bitmap.createBitmap(prop.getViewRect().width(), prop.getViewRect().height(),
                Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(bbuffer);
        return bitmap;
    }

    private static class ScreenComparator implements Comparator<Pair<ScreenImageProp, Bitmap>> {
        @Override
        public int compare(Pair<ScreenImageProp, Bitmap> obj1, Pair<ScreenImageProp, Bitmap> obj2) {
            if (obj1.first.getSerial() < obj2.first.getSerial()) {
                return -1;
            } else if (obj1.first.getSerial() == obj2.first.getSerial()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public interface OnDecodeComplete {
        void onDecodeComplete(ImageDecoder decoder, ScreenImageProp order, Bitmap buffer);
    }
}
