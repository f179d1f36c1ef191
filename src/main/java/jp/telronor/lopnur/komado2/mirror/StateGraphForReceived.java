/*
 * Parses the framed byte stream from the host as a state machine: each onReceived call runs one
 * step of the current state and stores the state that step returns. NullState reads a HostHeader
 * and picks a header state by its kind. Each header state waits until its whole header is
 * available. It then either reports an empty message at once or moves to a data state, which
 * gathers the payload into byteBuffer taken from a shared StretchBuffer. Finished messages go to
 * the listener and the machine returns to NullState. The states pass headers, the fragment count
 * and the payload buffer through fields of this object; only hostHeader is written and read under
 * the object's lock.
 */
package jp.telronor.lopnur.komado2.mirror;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.telronor.lopnur.common.StretchBuffer;
import jp.telronor.lopnur.komado2.mirror.communication.ContainerHeader;
import jp.telronor.lopnur.komado2.mirror.communication.CursorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.ErrorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentCollector;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentsImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.Image2Header;
import jp.telronor.lopnur.komado2.mirror.communication.Image3Header;
import jp.telronor.lopnur.komado2.mirror.communication.ImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.TouchInformation;

public class StateGraphForReceived {
    /**
     * One parsing step: reads what it needs from buff and returns the state for the next call,
     * which is itself while bytes are still lacking.
     */
    private interface State {
        State onReceived(ByteBuffer buff);
    }

    private ImageHeader imageHeader;

    private Image2Header image2Header;

    private Image3Header image3Header;

    private ErrorHeader errorHeader;

    private FragmentsImageHeader fragmentsImageHeader;

    /**
     * Header of the fragment now being received; its rect and real size go into that fragment's
     * props.
     */
    private FragmentImageHeader fragmentImageHeader;

    /**
     * Set by NullState at the start of every message and used by the following header and data
     * states when they build props.
     */
    private HostHeader hostHeader;

    /**
     * Fragments still expected in the current fragmented frame; set from the fragments header and
     * counted down as each fragment's data completes.
     */
    private long fragmentCount;

    /** 受信した画像データのバッファ */
    private ByteBuffer byteBuffer;

    /**
     * Each state is a single instance reused for every message, so per-message data lives in outer
     * fields and in the reset methods.
     */
    private NullState nullState = new NullState();

    private ImageHeaderState imageHeaderState = new ImageHeaderState();

    private ImageDataState imageDataState = new ImageDataState();

    private Image2HeaderState image2HeaderState = new Image2HeaderState();

    private Image3HeaderState image3HeaderState = new Image3HeaderState();

    /**
     * Shared by the image2 and image3 layouts, whose payloads are gathered the same way.
     */
    private Image2DataState image2DataState = new Image2DataState();

    private ErrorState errorState = new ErrorState();

    private FragmentsImageHeaderState fragmentsImageHeaderState = new FragmentsImageHeaderState();

    private FragmentImageHeaderState fragmentImageHeaderState = new FragmentImageHeaderState();

    private FragmentImageDataState fragmentImageDataState = new FragmentImageDataState();

    private HostInformationHeaderState hostInformationHeaderState = new HostInformationHeaderState();

    private TouchInformationState touchInformationState = new TouchInformationState();

    private ContainerHeaderState containerHeaderState = new ContainerHeaderState();

    /**
     * Accumulates container chunks over several CONTAINER messages until collect reports a
     * complete message.
     */
    private FragmentCollector fragmentCollector = new FragmentCollector();

    private ContainerHeader containerHeader = null;

    private ContainerDataState containerDataState = new ContainerDataState();

    private CursorHeader cursorHeader = null;

    private CursorHeaderState cursorHeaderState = new CursorHeaderState();

    private CursorDataState cursorDataState = new CursorDataState();

    /**
     * Current state; it starts at NullState, so the first bytes are read as a host header.
     */
    private State state = nullState;

    /**
     * Source of the payload buffers; the reset method of every copying data state takes its buffer
     * from here.
     */
    private StretchBuffer strecthBuffer = new StretchBuffer(524288);

    private StateGraphForReceivedListener listener;

    public StateGraphForReceived(StateGraphForReceivedListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any message in progress, so the next call parses a fresh host header; fields filled by
     * earlier states keep their values.
     */
    public void clear() {
        this.state = nullState;
    }

    /**
     * Runs exactly one step, so a buffer holding several messages, or a header followed by its
     * payload, needs one call per transition.
     */
    public void onReceived(ByteBuffer buffer) {
        this.state = this.state.onReceived(buffer);
    }

    private class ImageHeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= ImageHeader.HEADER_SIZE) {
                imageHeader = ImageHeader.fromByteBuffer(buffer);
                // Reset happens before the size check; a frame size of 0 sends the props with null
                // data and skips the data state entirely.
                imageDataState.reset((int) imageHeader.getFrameBufferSize());

                if (0 == imageHeader.getFrameBufferSize()) {
                    state = nullState;
                    listener.onReceivedImage(
                            ScreenImageProp.Create(hostHeader, imageHeader), null);
                } else {
                    state = imageDataState;
                }
            } else {
                // With fewer than HEADER_SIZE bytes nothing is read and this state is kept, so a
                // later call must offer the whole header at once.
                state = this;
            }
            return state;
        }
    }

    private class Image2HeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= Image2Header.HEADER_SIZE) {
                image2Header = Image2Header.fromByteBuffer(buffer);
                // The header is handed to the data state so the props built at the end match the
                // layout that announced the payload.
                image2DataState.reset((int) image2Header.getFrameBufferSize(), image2Header);

                if (0 == image2Header.getFrameBufferSize()) {
                    state = nullState;
                    listener.onReceivedImage(ScreenImageProp.Create(hostHeader, image2Header), null);
                } else {
                    state = image2DataState;
                }

            } else {
                state = this;
            }
            return state;
        }
    }

    private class Image3HeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= Image3Header.HEADER_SIZE) {
                image3Header = Image3Header.fromByteBuffer(buffer);
                // Reuses image2DataState, with the Image3Header passed as an Image2Header;
                // ScreenImageProp.Create then redirects it to the image3 overload.
                image2DataState.reset((int) image3Header.getFrameBufferSize(), image3Header);

                if (0 == image3Header.getFrameBufferSize()) {
                    state = nullState;
                    listener.onReceivedImage(ScreenImageProp.Create(hostHeader, image3Header), null);
                } else {
                    state = image2DataState;
                }

            } else {
                state = this;
            }
            return state;
        }
    }

    private class Image2DataState implements State {
        /**
         * Shadows the outer image2Header field; holds whichever image2 or image3 header announced
         * the payload now being gathered.
         */
        private Image2Header image2Header;

        public void reset(int size, Image2Header image2Header) {
            byteBuffer = strecthBuffer.alloc(size);
            this.image2Header = image2Header;
        }

        @Override
        public State onReceived(ByteBuffer buffer) {
            // コピー処理
            StretchBuffer.putByteBuffer(byteBuffer, buffer);

            State state;
            // Stays here while byteBuffer still has room, so one payload may arrive over several
            // calls.
            if (byteBuffer.hasRemaining()) {
                state = this;
            } else {
                // flip sets position 0 and limit at the written length before the listener reads;
                // the cast keeps the call bound to Buffer.flip() rather than the covariant
                // ByteBuffer override.
                state = nullState;
                ((Buffer) byteBuffer).flip();
                // hostHeader is the one read for this message, because NullState runs right before
                // every header state.
                listener.onReceivedImage(ScreenImageProp.Create(hostHeader, image2Header),
                        byteBuffer);
            }
            return state;
        }
    }

    private class ErrorState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= ErrorHeader.HEADER_SIZE) {
                errorHeader = ErrorHeader.fromByteBuffer(buffer);
                state = nullState;
                // An error whose first code equals IMAGE_VIA_UDP is reported through onImageViaUdp
                // instead of onReceivedError.
                if (ErrorHeader.IMAGE_VIA_UDP == errorHeader.getErrorCode1()) {
                    listener.onImageViaUdp();
                } else {
                    listener.onReceivedError(errorHeader);
                }

            } else {
                state = this;
            }
            return state;
        }
    }

    private class FragmentsImageHeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= FragmentsImageHeader.HEADER_SIZE) {
                fragmentsImageHeader = FragmentsImageHeader.fromByteBuffer(buffer);
                // A frame of zero fragments yields one props object with no fragment header, fixed
                // set to true and no data.
                if (fragmentsImageHeader.getFragmentCount() > 0) {
                    state = fragmentImageHeaderState;
                    fragmentCount = fragmentsImageHeader.getFragmentCount();
                } else {
                    state = nullState;
                    listener.onReceivedImage(ScreenImageProp.Create(hostHeader, fragmentsImageHeader, null, true), null);
                }
            } else {
                state = this;
            }
            return state;
        }
    }

    private class FragmentImageHeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= FragmentImageHeader.HEADER_SIZE) {
                fragmentImageHeader = FragmentImageHeader.fromByteBuffer(buffer);
                state = fragmentImageDataState;
                // Each fragment gets its own buffer sized to the image size its header announces.
                fragmentImageDataState.reset((int) fragmentImageHeader.getImageSize());
            } else {
                state = this;
            }
            return state;
        }
    }

    private class FragmentImageDataState implements State {
        public void reset(int size) {
            byteBuffer = strecthBuffer.alloc(size);
        }

        @Override
        public State onReceived(ByteBuffer buffer) {
            // コピー処理
            StretchBuffer.putByteBuffer(byteBuffer, buffer);

            State state;
            if (byteBuffer.hasRemaining()) {
                state = this;
            } else {
                boolean isFix = false;
                // Counts down per completed fragment; with 3 fragments, the first two are sent
                // with fixed false and go back to FragmentImageHeaderState, and the third is sent
                // with fixed true and returns to NullState.
                --fragmentCount;
                if (0 == fragmentCount) {
                    isFix = true;
                }
                state = isFix ? nullState : fragmentImageHeaderState;
                ((Buffer) byteBuffer).flip();
                listener.onReceivedImage(ScreenImageProp.Create(hostHeader, fragmentsImageHeader,
                        fragmentImageHeader, isFix), byteBuffer);

            }
            return state;
        }
    }

    private class ImageDataState implements State {
        public void reset(int size) {
            byteBuffer = strecthBuffer.alloc(size);
        }

        @Override
        public State onReceived(ByteBuffer buffer) {
            // コピー処理
            StretchBuffer.putByteBuffer(byteBuffer, buffer);

            State state;
            if (byteBuffer.hasRemaining()) {
                state = this;
            } else {
                state = nullState;
                ((Buffer) byteBuffer).flip();
                listener.onReceivedImage(ScreenImageProp.Create(hostHeader, imageHeader),
                        byteBuffer);
            }
            return state;
        }
    }

    private class HostInformationHeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            // Host and touch information are single-header messages: once parsed, they go straight
            // to the listener and the machine returns to NullState.
            if (buffer.remaining() >= HostInformationHeader.HEADER_SIZE) {
                HostInformationHeader header = HostInformationHeader.fromByteBuffer(buffer);
                state = nullState;
                listener.onReceivedHostInformation(header);
            } else {
                state = this;
            }
            return state;
        }
    }

    private class TouchInformationState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= TouchInformation.HEADER_SIZE) {
                TouchInformation header = TouchInformation.fromByteBuffer(buffer);
                state = nullState;
                listener.onReceivedTouchInformation(header);
            } else {
                state = this;
            }
            return state;
        }
    }

    private class ContainerHeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= ContainerHeader.HEADER_SIZE) {
                containerHeader = ContainerHeader.fromByteBuffer(buffer);
                // Only containers wrapping an IMAGE3 message are accepted; the exception escapes
                // onReceived before state is reassigned, so the machine stays in this state.
                if (HostHeader.HeaderKind.IMAGE3 != HostHeader.getHostKind(containerHeader
                        .getContainerDataType())) {
                    throw new IllegalArgumentException("do not support container data type.");
                }
                state = containerDataState;
            } else {
                state = this;
            }
            return state;
        }
    }

    private class ContainerDataState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            // Waits until the whole chunk of getSize() bytes is in one buffer.
            if (buffer.remaining() >= containerHeader.getSize()) {
                // Once collect reports a complete message, the collected buffer starts with its
                // own HostHeader and Image3Header. These are read into locals, so the hostHeader
                // field keeps the container's outer header.
                if (fragmentCollector.collect(containerHeader, buffer)) {
                    ByteBuffer tmp = fragmentCollector.getByteBuffer();
                    HostHeader hh = HostHeader.fromByteBuffer(tmp);
                    Image3Header imageHeader = Image3Header.fromByteBuffer(tmp);
                    // The bytes after both headers are the frame payload; with a frame size of 0,
                    // no data is passed.
                    if (imageHeader.getFrameBufferSize() > 0) {
                        listener.onReceivedImage(ScreenImageProp.Create(hh, imageHeader), tmp);
                    } else {
                        listener.onReceivedImage(ScreenImageProp.Create(hh, imageHeader), null);
                    }
                    // Reset only after delivery, so the next container message starts a new
                    // collection.
                    fragmentCollector.reset();
                }
                // Every chunk ends the current message; an unfinished collection continues through
                // later CONTAINER messages.
                state = nullState;
            } else {
                state = this;
            }
            return state;
        }
    }

    private class CursorHeaderState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= CursorHeader.HEADER_SIZE) {
                cursorHeader = CursorHeader.fromByteBuffer(buffer);

                // Image and mask bytes are counted together; for example, 1024 image bytes plus
                // 128 mask bytes give 1152 bytes to wait for.
                int totalImageSize = (int) (cursorHeader.getImageSize() + cursorHeader
                        .getMaskImageSize());
                if (totalImageSize > 0) {
                    cursorDataState.reset(totalImageSize);
                    state = cursorDataState;
                } else {
                    listener.onReceivedCursor(cursorHeader, null);
                    state = nullState;
                }

            } else {
                state = this;
            }
            return state;
        }
    }

    private class CursorDataState implements State {
        private int size = 0;

        public void reset(int size) {
            this.size = size;
        }

        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            // Unlike the other data states, nothing is copied, so the whole cursor payload must
            // already be in this buffer before any of it is used.
            if (buffer.remaining() >= size) {
                // The duplicate shares the bytes but has its own position and limit, so the
                // listener reads from the payload start without moving buffer; buffer is then
                // advanced past the payload.
                listener.onReceivedCursor(cursorHeader, buffer.duplicate());
                ((Buffer) buffer).position(buffer.position() + size);
                state = nullState;
            } else {
                state = this;
            }
            return state;
        }
    }

    private class NullState implements State {
        @Override
        public State onReceived(ByteBuffer buffer) {
            State state;
            if (buffer.remaining() >= HostHeader.HEADER_SIZE) {
                // Written under the object's lock to pair with the synchronized
                // getLatestHostHeader, so a reader on another thread sees the new header.
                synchronized (StateGraphForReceived.this) {
                    hostHeader = HostHeader.fromByteBuffer(buffer);
                }
                HostHeader.HeaderKind kind = hostHeader.getHeaderKind();
                switch (kind) {
                    case IMAGE:
                        state = imageHeaderState;
                        break;
                    case IMAGE2:
                        state = image2HeaderState;
                        break;
                    case IMAGE3:
                        state = image3HeaderState;
                        break;
                    case ERROR:
                        state = errorState;
                        break;
                    case FRAGMENTS_IMAGE:
                        state = fragmentsImageHeaderState;
                        break;
                    case HOST_INFORMATION:
                        state = hostInformationHeaderState;
                        break;
                    case TOUCH_INFORMATION:
                        state = touchInformationState;
                        break;
                    case CONTAINER:
                        state = containerHeaderState;
                        break;
                    case CURSOR:
                        state = cursorHeaderState;
                        break;
                    // An unlisted kind throws; since state is not reassigned, NullState stays
                    // current.
                    default:
                        throw new IllegalArgumentException();
                }
            } else {
                state = this;
            }
            return state;
        }
    }

    /**
     * Host header of the most recently started message; for a container this is the outer header,
     * not the one inside the collected data.
     */
    public synchronized HostHeader getLatestHostHeader() {
        return this.hostHeader;
    }
}
