/*
 * Turns the parsed headers of one received screen message into a single property object, which the
 * receiving state machine hands to its listener along with the image bytes. Each static Create
 * overload handles one header layout: legacy image, image2, image3, or one fragment of a
 * fragmented frame. Each overload fills every field from its header and draws a fresh serial from
 * a static counter guarded by a shared lock. After creation, only prior, burst and touch status
 * can change, through their setters.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Rect;

import jp.telronor.lopnur.komado2.mirror.communication.FragmentImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentsImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostHeader;
import jp.telronor.lopnur.komado2.mirror.communication.Image2Header;
import jp.telronor.lopnur.komado2.mirror.communication.Image3Header;
import jp.telronor.lopnur.komado2.mirror.communication.ImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.RequestMaker.Codec;
import jp.telronor.lopnur.komado2.mirror.communication.TouchStatus;

/**
 * データ受信スレッドから送られてくるスクリーンの情報を表すクラス
 */
public class ScreenImageProp {
    /**
     * 画像の種類
     */
    public enum Kind {
        /** 通常のバージョン */
        Whole,
        /** 断片のバージョン */
        Fragment,
        /** 廃止されたバージョン */
        Obsolete
    }

    /**
     * Guards serialCounter so resetSerial and pickSerial called from different threads never
     * interleave their read and write.
     */
    private static Object locker = new Object();

    /**
     * Last serial handed out; it is 0 right after resetSerial, so the next created object gets 1.
     */
    private static long serialCounter = 0;

    private int version;

    /**
     * Creation order number from pickSerial, rising by one per Create call since the last
     * resetSerial.
     */
    private long serial;

    /**
     * Stays 0 for the legacy image layout, whose header carries no request ID.
     */
    private int requestID;

    private Kind kind;

    /** スクリーン解像度 */
    private Rect screenRect;

    /** 画像の領域 */
    private Rect rect;

    /** 解像度が変更される前の領域 */
    private Rect originalRect;

    /** パネルで描画領域 */
    private Rect viewRect;

    /** 実画像の領域 */
    private Rect realRect;

    /** 画像のコーデック */
    private Codec codec;

    /** 固定画像 */
    private boolean fixed;

    /** 優先画像 */
    private boolean prior;

    /** バースト画像 */
    private boolean burst;

    /**
     * Only the image3 layout supplies a real value; every other Create overload sets
     * TouchUnavailableCauseOther.
     */
    private TouchStatus touchStatus;

    /* getter */
    public int getVersionValue() {
        return version;
    }

    public long getSerial() {
        return serial;
    }

    public int getRequestID() {
        return requestID;
    }

    public Kind getKind() {
        return kind;
    }

    public Rect getScreenRect() {
        return screenRect;
    }

    public Rect getRect() {
        return rect;
    }

    public Rect getOriginalRect() {
        return originalRect;
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public Rect getRealRect() {
        return realRect;
    }

    public Codec getCodec() {
        return codec;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isPrior() {
        return prior;
    }

    public void setPrior(boolean prior) {
        this.prior = prior;
    }

    public void setBurst(boolean burst) {
        this.burst = burst;
    }

    public TouchStatus getTouchStatus() {
        return touchStatus;
    }

    public void setTouchStatus(TouchStatus touchStatus) {
        this.touchStatus = touchStatus;
    }

    public boolean isBurst() {
        return burst;
    }

    @Override
    public String toString() {
        // Produces a one-line, comma-separated dump of every field except touchStatus, for
        // logging.
        StringBuilder sb = new StringBuilder("ScreenImageProp=");
        sb.append("VER:").append(version).append(',');
        sb.append("SERAL:").append(serial).append(',');
        sb.append("REQUEST_ID:").append(requestID).append(',');
        sb.append("Kind:").append(kind.toString()).append(',');
        sb.append("Rect:").append(rect.toString()).append(',');
        sb.append("ScreenRect:").append(screenRect.toString()).append(',');
        sb.append("OriginalRect:").append(originalRect.toString()).append(',');
        sb.append("ViewRect:").append(viewRect).append(',');
        sb.append("RealRect:").append(realRect).append(',');
        sb.append("Codec:").append(codec.toString()).append(',');
        sb.append("Fixed:").append(fixed).append(',');
        sb.append("Prior:").append(prior).append(',');
        sb.append("Burst:").append(burst);
        return sb.toString();
    }

    /**
     * Private, so instances come only from the Create factories, and each of them draws a serial.
     */
    private ScreenImageProp() {
    }

    /**
     * Restarts numbering, so the next object created gets serial 1.
     */
    public static void resetSerial() {
        synchronized (locker) {
            serialCounter = 0;
        }
    }

    /**
     * Pre-increment under the lock: the first call after a reset returns 1, the second returns 2,
     * and so on.
     */
    private static long pickSerial() {
        synchronized (locker) {
            return ++serialCounter;
        }
    }

    /**
     * Legacy layout, marked Obsolete. The screen rect is built at origin (0,0) from the header's
     * width and height. rect, originalRect and viewRect each come from imageHeader.getRect(), and
     * realRect is the very same object as viewRect.
     */
    public static ScreenImageProp Create(HostHeader hostHeader, ImageHeader imageHeader) {
        ScreenImageProp p = new ScreenImageProp();
        p.version = (int) hostHeader.getVersionValue();
        p.serial = pickSerial();
        p.requestID = 0;
        p.kind = Kind.Obsolete;
        p.screenRect = new Rect(0, 0, (int) imageHeader.getScreenWidth(), (int) imageHeader
                .getScreenHeight());
        p.rect = imageHeader.getRect();
        p.originalRect = imageHeader.getRect();
        p.viewRect = imageHeader.getRect();
        p.realRect = p.viewRect;
        p.codec = Codec.valueOf(imageHeader.getCodec());
        p.fixed = true;
        p.prior = false;
        p.burst = false;
        p.touchStatus = TouchStatus.TouchUnavailableCauseOther;
        return p;
    }

    /**
     * Overload resolution picks this method from the argument's static type. An Image3Header
     * passed through an Image2Header reference is therefore redirected to the image3 overload, so
     * its burst flag and touch status are kept.
     */
    public static ScreenImageProp Create(HostHeader hostHeader, Image2Header image2Header) {
        if (image2Header instanceof Image3Header) {
            return Create(hostHeader, (Image3Header) image2Header);
        }
        ScreenImageProp p = new ScreenImageProp();
        p.version = (int) hostHeader.getVersionValue();
        p.serial = pickSerial();
        p.requestID = (int) image2Header.getRequstID();
        p.kind = Kind.Whole;
        p.screenRect = image2Header.getScreenRect();
        p.rect = image2Header.getTransferRect();
        p.originalRect = image2Header.getOriginalRect();
        p.viewRect = image2Header.getViewRect();
        p.realRect = image2Header.getViewRect();
        p.codec = Codec.valueOf(image2Header.getCodec());
        p.fixed = true;
        p.prior = false;
        p.burst = false;
        p.touchStatus = TouchStatus.TouchUnavailableCauseOther;
        return p;
    }

    /**
     * Same mapping as the image2 layout, plus the burst flag and touch status that only this
     * header provides.
     */
    public static ScreenImageProp Create(HostHeader hostHeader, Image3Header image3Header) {
        ScreenImageProp p = new ScreenImageProp();
        p.version = (int) hostHeader.getVersionValue();
        p.serial = pickSerial();
        p.requestID = (int) image3Header.getRequstID();
        p.kind = Kind.Whole;
        p.screenRect = image3Header.getScreenRect();
        p.rect = image3Header.getTransferRect();
        p.originalRect = image3Header.getOriginalRect();
        p.viewRect = image3Header.getViewRect();
        p.realRect = image3Header.getViewRect();
        p.codec = Codec.valueOf(image3Header.getCodec());
        p.fixed = true;
        p.prior = false;
        p.burst = image3Header.isBurstFlag();
        p.touchStatus = image3Header.getTouchStatus();
        return p;
    }

    /**
     * Props for one fragment of a fragmented frame. The caller passes fixed as true only for the
     * last fragment, or for a frame announced with zero fragments.
     */
    public static ScreenImageProp Create(HostHeader hostHeader,
            FragmentsImageHeader fragmentsImageHeader, FragmentImageHeader fragmentImageHeader,
            boolean fixed) {
        ScreenImageProp p = new ScreenImageProp();
        p.version = (int) hostHeader.getVersionValue();
        p.serial = pickSerial();
        p.requestID = (int) fragmentsImageHeader.getRequstID();
        p.kind = Kind.Fragment;
        p.screenRect = fragmentsImageHeader.getScreenRect();
        // Without a fragment (a message of zero fragments) the fragments header gives the rects.
        p.rect = null == fragmentImageHeader ? fragmentsImageHeader.getTransferRect() : fragmentImageHeader.getRect();
        p.originalRect = fragmentsImageHeader.getOriginalRect();
        p.viewRect = fragmentsImageHeader.getViewRect();
        // realRect covers the fragment's real pixel size at the origin; for example, real width
        // 320 and height 240 give Rect(0, 0, 320, 240). With no fragment it reuses viewRect.
        p.realRect = null == fragmentImageHeader ? p.viewRect : new Rect(0, 0, (int) fragmentImageHeader.getRealWidth(),
                (int) fragmentImageHeader.getRealHeight());
        p.codec = Codec.valueOf(fragmentsImageHeader.getCodec());
        p.fixed = fixed;
        p.prior = false;
        p.touchStatus = TouchStatus.TouchUnavailableCauseOther;
        return p;
    }
}
