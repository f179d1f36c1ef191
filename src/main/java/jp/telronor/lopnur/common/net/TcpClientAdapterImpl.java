/*
 * Runs one TCP connection on its own ThreadWrapper thread, using a non-blocking SocketChannel and
 * a Selector. The connection is either an outgoing one to socketAddress or a channel already
 * accepted by a TcpServerAdapterImpl. run opens or reuses the channel and connects if needed. It
 * then loops, reading into a fixed buffer and handing the data to the SocketEventListener, until
 * the continue flag is cleared or the peer closes. Finally it closes the channel and selector and
 * reports onClosed. send writes to the channel on the caller's thread. Each close report also
 * removes this client from its server adapter, when there is one.
 */
package jp.telronor.lopnur.common.net;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import jp.telronor.lopnur.common.ThreadWrapper;

/**
 * TCPクライアントアダプタ
 */
class TcpClientAdapterImpl implements TcpClientAdapter, Runnable {

    /** デフォルト受信バッファ数 */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 0x10000; //64*1024

    /**
     * Runs run on a new thread for each start; its continue flag is the condition of the read
     * loop.
     */
    private final ThreadWrapper thread;
    /**
     * Given by the constructor for accepted connections, or opened in run for outgoing ones; close
     * and shutdown act on whichever channel is current.
     */
    private SocketChannel channel;
    private final InetSocketAddress socketAddress;
    private Selector selector;
    /**
     * Size of the buffer that run allocates; bytes the listener leaves unread share this space
     * with the next read.
     */
    private final int recvBufferSize;
    private SocketEventListener listener;
    /**
     * Null for outgoing clients; when set, fireOnClosed removes this client from it.
     */
    private final TcpServerAdapterImpl serverAdapter;

    /**
     * コンストラクタ
     *
     * @param socketAddress 接続先のアドレス
     */
    public TcpClientAdapterImpl(InetSocketAddress socketAddress) {
        this(socketAddress, DEFAULT_RECEIVE_BUFFER_SIZE);
    }

    /**
     * コンストラクタ
     *
     * @param socketAddress 接続先のアドレス
     * @param recvBufferSize 受信バッファサイズ
     */
    public TcpClientAdapterImpl(InetSocketAddress socketAddress, int recvBufferSize) {
        // A non-positive length falls back to the 65536-byte default.
        this(null, socketAddress, null, recvBufferSize > 0 ? recvBufferSize : DEFAULT_RECEIVE_BUFFER_SIZE);
    }

    /**
     * コンストラクタ
     *
     * @param channel サーバからの接続先チャンネル
     * @param socketAddress 接続元アドレス
     * @param serverAdapter TCPサーバアダプタ
     */
    public TcpClientAdapterImpl(SocketChannel channel, InetSocketAddress socketAddress, TcpServerAdapterImpl serverAdapter) {
        this(channel, socketAddress, serverAdapter, DEFAULT_RECEIVE_BUFFER_SIZE);
    }

    /**
     * コンストラクタ
     *
     * @param channel サーバからの接続先チャンネル
     * @param socketAddress 接続元アドレス
     * @param serverAdapter TCPサーバアダプタ
     * @param recvBufferSize 受信バッファサイズ
     */
    public TcpClientAdapterImpl(SocketChannel channel, InetSocketAddress socketAddress, TcpServerAdapterImpl serverAdapter, int recvBufferSize) {
        this.serverAdapter = serverAdapter;
        this.channel = channel;
        this.socketAddress = socketAddress;
        this.recvBufferSize = recvBufferSize;
        this.thread = new ThreadWrapper(this);
        // Handles a RuntimeException that escapes run: the channel is closed, and
        // UncaughtException is reported only if the connection was up; connected is read first
        // because closing makes isConnected false.
        this.thread.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    boolean connected = isConnected();
                    try {
                        if (TcpClientAdapterImpl.this.channel != null) {
                            TcpClientAdapterImpl.this.channel.close();
                        }
                    } catch (IOException e1) {}
                    if (connected) fireOnClosed(getRemoteAddress(), CloseCause.UncaughtException, e);
                }
            });
        // An accepted channel starts its reader at once; an outgoing client waits for connect.
        if (this.channel != null) {
            thread.start();
        }
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#connect()
     */
    @Override
    public void connect() {
        // close ends any previous channel and thread first, so that start can launch a fresh
        // thread.
        close();
        thread.start();
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#isConnected()
     */
    @Override
    public synchronized boolean isConnected() {
        // True only for a non-null channel whose connect has finished and which is still open.
        return channel != null && channel.isConnected() && channel.isOpen();
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#close()
     */
    @Override
    public synchronized void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
        }
        try {
            // stop clears the loop flag and interrupts the thread, which makes a blocked select
            // return so the loop can see the flag.
            thread.stop();
        } catch (InterruptedException e) {
        }
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#shutdown()
     */
    @Override
    public void shutdown() {
        try {
            if (channel != null) {
                // SO_LINGER on with a timeout of 0 makes close reset the connection and drop
                // unsent data, instead of closing it normally.
                channel.socket().setSoLinger(true, 0);
                channel.close();
            }
        } catch (IOException e) {
        }
        try {
            thread.stop();
        } catch (InterruptedException e) {
        }
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#getRemoteAddress()
     */
    @Override
    public InetAddress getRemoteAddress() {
        // Returns the address given at construction, not one read back from the socket.
        return socketAddress.getAddress();
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#getPort()
     */
    @Override
    public int getPort() {
        return socketAddress.getPort();
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#setListener(jp.telronor.lopnur.common.net.SocketEventListener)
     */
    @Override
    public void setListener(SocketEventListener listener) {
        this.listener = listener;
    }

    /* (非 Javadoc)
     * @see jp.telronor.lopnur.common.net.TcpClientAdapter#send(java.nio.ByteBuffer)
     */
    @Override
    public void send(ByteBuffer buffer) throws IOException {

        // When not connected, send returns without writing and without throwing.
        if (!isConnected()) {
            return;
        }

        // A non-blocking write may take only part of the buffer; the unsent bytes stay between the
        // buffer's position and limit.
        channel.write(buffer);
    }

    /* (非 Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // A new buffer is allocated for each run, so leftover bytes are not carried into a later
        // connection.
        ByteBuffer recvBuffer = ByteBuffer.allocate(recvBufferSize);
        // Disconnect is the default cause; it is switched to FailedToConnect only while
        // finishConnect is failing.
        CloseCause cause = CloseCause.Disconnect;
        Throwable error = null;
        try {
            selector = Selector.open();

            // A new channel is opened for an outgoing client that has none or whose last one was
            // closed; a server-side channel is reused.
            if (channel == null || !channel.isOpen()) {
                this.channel = SocketChannel.open();
                channel.configureBlocking(false);
            }

            // An unconnected channel first waits for OP_CONNECT; an accepted channel goes straight
            // to OP_READ.
            if (!channel.isConnected()) {
                channel.register(selector, SelectionKey.OP_CONNECT);
                try {
                    // If connect throws, for example on an unresolved address, the thread ends
                    // with a Disconnect report and a null error.
                    channel.connect(socketAddress);
                } catch (Exception e) {
                    channel.close();
                    selector.close();
                    fireOnClosed(socketAddress.getAddress(), cause, null);
                    return;
                }
                // onOpened fires once the non-blocking connect has started, before it completes;
                // accepted channels do not get it.
                fireOnOpend();
            } else {
                // A channel must be non-blocking before it can be registered with a selector.
                channel.configureBlocking(false);
                channel.register(selector, SelectionKey.OP_READ);
            }

            Iterator<SelectionKey> iter;

            while (thread.isContinue())
            {
                // select blocks until a key is ready or the thread is interrupted; a return of 0
                // goes back to check the continue flag.
                if (selector.select() > 0)
                {
                    iter = selector.selectedKeys().iterator();
                    while (iter.hasNext())
                    {
                        SelectionKey key = iter.next();
                        // Handled keys must be removed from the selected set, or the next select
                        // would report them again.
                        iter.remove();

                        if (key.isConnectable())
                        {
                            try {
                                if (channel.isConnectionPending()) {
                                    channel.finishConnect();
                                }
                            } catch (IOException e) {
                                cause = CloseCause.FailedToConnect;
                                // Rethrowing leaves the loop through the IOException handler, with
                                // FailedToConnect as the cause.
                                throw e;
                            }
                            fireOnConnected(socketAddress.getAddress());
                            // Once connected, only reads are watched.
                            key.interestOps(SelectionKey.OP_READ);
                            cause = CloseCause.Disconnect;
                            continue;
                        }

                        if (key.isReadable())
                        {
                            int ret = channel.read(recvBuffer);
                            // A return of -1 means the peer closed its side; clearing the flag
                            // ends the outer loop after this break.
                            if (-1 == ret) {
                                key.cancel();
                                cause = CloseCause.Disconnect;
                                thread.setContinue(false);
                                break;
                            }
                            ((Buffer) recvBuffer).flip();
                            int prevPos;
                            // リスナーがデータを消費する限り通知を繰り返す
                            do {
                                prevPos = recvBuffer.position();
                                // The listener is called again as long as it consumes bytes and
                                // data remains; with 100 bytes and a listener that takes 40 per
                                // call when it can, the calls end at positions 40, 80 and 80,
                                // leaving 20 bytes.
                                fireOnReceived(socketAddress.getAddress(), recvBuffer);
                            } while (prevPos < recvBuffer.position() && recvBuffer.hasRemaining());

                            if (recvBuffer.hasRemaining()) {
                                // compact moves the unread tail to the start of the buffer, so the
                                // next read appends after it.
                                recvBuffer.compact();
                            } else {
                                ((Buffer) recvBuffer).clear();
                            }

                            key.interestOps(SelectionKey.OP_READ);
                        }
                    }
                }
            }
        } catch (NotYetConnectedException e) {
            // NotYetConnectedException and CancelledKeyException are only printed; they end the
            // thread with the current cause and a null error.
            e.printStackTrace();
        } catch (CancelledKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException is passed to the listener as the error.
            error = e;
        }
        try {
            // Closing here also covers a normal exit from the loop.
            channel.close();
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // onClosed is reported even when the connection never came up.
        fireOnClosed(socketAddress.getAddress(), cause, error);
    }

    private void fireOnOpend() {
        if (listener != null) {
            listener.onOpened(this);
        }
    }

    private void fireOnConnected(InetAddress address) {
        if (listener != null) {
            listener.onConnected(this, address);
        }
    }

    /**
     * The listener is notified first; only then is this client detached from the server adapter.
     */
    private void fireOnClosed(InetAddress address, CloseCause cause, Throwable error) {
        if (listener != null) {
            listener.onClosed(this, address, cause, error);
        }

        if (serverAdapter != null) {
            serverAdapter.removeClient(this);
        }
    }

    /**
     * The listener reads from the buffer's position to its limit and advances the position by the
     * bytes it consumes; that drives the repeat loop in run.
     */
    private void fireOnReceived(InetAddress address, ByteBuffer receiveBuf) {

        if (listener != null) {
            listener.onReceived(this, address, receiveBuf);
        }
    }
}
