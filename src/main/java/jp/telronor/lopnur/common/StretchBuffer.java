/*
 * Hands out one reusable heap ByteBuffer whose limit is set to each requested size, and replaces
 * it with a larger one only when its capacity falls short. The first alloc call reserves at least
 * initCapacity bytes. Each later call clears the buffer, then either reuses it or allocates the
 * requested size times the margin. putByteBuffer is a separate helper that copies as many bytes as
 * both buffers allow, reading from the source's backing array and advancing the source's position
 * to match.
 */
package jp.telronor.lopnur.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 自動拡張するByteBufferを管理するクラス
 */
public class StretchBuffer {

    /** 1度のメモリ確保で確保する最小サイズ */
    public static final int DEFUALT_INIT_SIZE = 64 * 1024;

    /** 拡張倍率デフォルト値 */
    public static final float DEFAULT_BY_MARGINE = 1.0F;

    private final int initCapacity; // 最小確保サイズ
    private final float byMargine;  // 拡張倍率

    private ByteBuffer buf = null; // 保持ByteBuffer

    /**
     * 拡張クラスを生成する
     *
     * @param initCapacity 1度のメモリ確保で確保する最小サイズ
     * @param margine 拡張時に確保するメモリサイズへの倍率
     */
    public StretchBuffer(int initCapacity, float margine) {
        this.initCapacity = initCapacity;
        // A margin below 1 is raised to 1, so a grown buffer is not sized below the request; for
        // example, 0.5 is treated as 1.0.
        this.byMargine = Math.max(margine, 1.0f);
    }

    public StretchBuffer() {
        this(DEFUALT_INIT_SIZE, DEFAULT_BY_MARGINE);
    }

    public StretchBuffer(int initCapacity) {
        this(initCapacity, DEFAULT_BY_MARGINE);
    }

    /**
     * 指定したサイズで確保されたStretchBuffer内ByteBufferを取得する
     *
     * @param size 設定するByteBufferのリミットサイズ
     *
     * @return StretchBuffer内ByteBuffer
     */
    public ByteBuffer alloc(int size) {

        // ByteBufferが未設定の状態
        if (buf == null) {
            // With the default sizes, a request of 1000 gets 65536 bytes; a request of 100000 with
            // margin 1.5 gets 150000 bytes.
            int allocCapacity = (size > initCapacity) ? (int)(size * byMargine) : initCapacity;
            this.buf = ByteBuffer.allocate(allocCapacity);
            ((Buffer) buf).limit(size);
            return buf;
        }

        // ByteBufferの状態をクリアする
        ((Buffer) buf).clear();

        // ByteBufferの範囲が不足している場合、再設定する
        if (buf.capacity() < size) {
            // A reallocation drops the old contents and returns a new object, so a reference from
            // an earlier alloc no longer points at the live buffer.
            this.buf = ByteBuffer.allocate((int)(size * byMargine));
        }
        ((Buffer) buf).limit(size); // 指定のサイズに範囲を設定する

        return buf;
    }

    /**
     * ByteBufferへ設定可能な領域に対してデータを設定する
     * @param self 設定先のByteBuffer
     * @param buffer 設定するByteBuffer
     * @return 設定できたバイト数
     */
    public static int putByteBuffer(ByteBuffer self, ByteBuffer buffer) {
        // If self has 10 free bytes and buffer has 25 left, 10 bytes are copied and buffer's
        // position moves by 10.
        int size = Math.min(self.remaining(), buffer.remaining());
        if (size > 0) {
            // The source must be array-backed; adding arrayOffset makes a sliced or wrapped source
            // read from its own first byte.
            self.put(buffer.array(), buffer.arrayOffset() + buffer.position(), size);
            ((Buffer) buffer).position(buffer.position() + size); // データを取得した分、取得バッファのposition位置を進める
        }
        return size;
    }
}
