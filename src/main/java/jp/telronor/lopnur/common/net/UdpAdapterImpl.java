/*
 * Runs one non-blocking UDP socket on its own thread and hands each received datagram to
 * per-address accessors. run binds the DatagramChannel with broadcast enabled, tells the listener
 * and registered accessors it is open, then loops on a Selector, giving each datagram to all
 * broadcast accessors and to the plain accessor whose address equals the sender's. Accessors send
 * through the same channel to their address at the adapter's port. Both accessor maps are guarded
 * by this object's lock.
 */
package jp.telronor.lopnur.common.net;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.telronor.lopnur.common.ThreadWrapper;

/**
 * <p>UDPサーバの機能を提供します。
 */
class UdpAdapterImpl implements UdpAdapter, Runnable {

	/**
	 * 64 KiB, enough for the largest UDP payload; DatagramChannel.receive silently drops whatever
	 * part of a datagram does not fit the buffer.
	 */
	private final static int DEFAULT_RECEIVE_BUFFER_SIZE = 64 * 1024;

	private DatagramChannel channel;

	private final int port;
	private final ThreadWrapper thread;
	private UdpAdapterListener listener;

	/**
	 * Keyed by remote address, so each map holds at most one accessor per address, while a plain
	 * and a broadcast accessor for the same address can coexist.
	 */
	private Map<InetAddress, UdpAccsessorImpl> accessors = new HashMap<>();
	private Map<InetAddress, UdpAccsessorImpl> accessorsForBroadcast = new HashMap<>();

	private final int recvBufferSize;

	public UdpAdapterImpl(int port) {
		this(port, DEFAULT_RECEIVE_BUFFER_SIZE);
	}

	public UdpAdapterImpl(int port, int recvBufferSize) {
		this.port = port;
		this.recvBufferSize = recvBufferSize;
		thread = new ThreadWrapper(this);
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread th, Throwable ex) {
				try {
					if (channel != null) {
						channel.close();
					}
				} catch (IOException e) {
				}
				fireOnClose(CloseCause.UncaughtException, ex);
			}
		});
	}

	@Override
	public void start() {
		thread.start();
	}

	@Override
	public void stop() {
		// The lock is not held while waiting for the thread, which takes it to dispatch and to
		// report the close.
		synchronized (this) {
			try {
				if (channel != null) {
					channel.close();
				}
			} catch (IOException e) {
			}
		}
		try {
			thread.stop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.telronor.lopnur.common.net.UdpAdapter#getPort()
	 */
	@Override
	public int getPort() {
		return port;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.telronor.lopnur.common.net.UdpAdapter#setListener(jp.telronor.lopnur.common.net
	 * .UdpAdapterListener)
	 */
	@Override
	public void setListener(UdpAdapterListener l) {
		this.listener = l;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.telronor.lopnur.common.net.UdpAdapter#register(java.net.InetAddress,
	 * boolean)
	 */
	@Override
	public synchronized UdpAccessor register(InetAddress ip, boolean isBroadcast) {
		// Lookup order decides reuse: a broadcast request for an address that already has a plain
		// accessor returns that plain one and stores nothing new.
		if (isBroadcast && accessorsForBroadcast.containsKey(ip)) {
			return accessorsForBroadcast.get(ip);
		}
		if (accessors.containsKey(ip)) {
			return accessors.get(ip);
		}
		UdpAccsessorImpl a = new UdpAccsessorImpl(ip, port);
		if (isBroadcast) {
			accessorsForBroadcast.put(ip, a);
		} else {
			accessors.put(ip, a);
		}
		return a;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.telronor.lopnur.common.net.UdpAdapter#unregister(jp.telronor.lopnur.common.net
	 * .UdpAccessor)
	 */
	@Override
	public synchronized void unregister(UdpAccessor accessor) {
		// Removes only this accessor, so another one registered for the same address in the other
		// map stays.
		if (accessorsForBroadcast.get(accessor.getRemoteAddress()) == accessor) {
			accessorsForBroadcast.remove(accessor.getRemoteAddress());
		}
		if (accessors.get(accessor.getRemoteAddress()) == accessor) {
			accessors.remove(accessor.getRemoteAddress());
		}
	}

	/**
	 * <p>
	 * 受信データをブロードキャスト用の全アクセサと、送信元アドレスに一致するアクセサに振ります。
	 */
	@Override
	public void run() {
		ByteBuffer b = ByteBuffer.allocate(recvBufferSize);
		Selector selector = null;
		try {
			synchronized (this) {
				selector = Selector.open();
				channel = DatagramChannel.open();

				// bind は最大3回まで試行する
				for (int i = 3;; i--) {
					// i counts down 3, 2, 1: each failed bind sleeps one second, and the third
					// failure rethrows after its sleep, ending run through the IOException
					// handler.
					try {
						// Non-blocking mode is required before the channel can be registered with
						// the selector, and address reuse must be set before bind to take effect.
						channel.configureBlocking(false);
						channel.socket().setReuseAddress(true);
						channel.socket().bind(new InetSocketAddress(getPort()));
						channel.socket().setBroadcast(true);
						break;
					} catch (BindException e) {
						e.printStackTrace();
						Thread.sleep(1000);
						if (i <= 1) {
							throw e;
						}
					}
				}

				channel.register(selector, SelectionKey.OP_READ);
			}
			UdpAdapterListener l = listener;
			if (l != null) {
				l.onOpened(this);
			}
			synchronized (this) {
				// Accessors registered before start, or kept from an earlier run, learn of the
				// open only here; ones registered later get no onOpened.
				for (UdpAccsessorImpl a : accessorsForBroadcast.values()) {
					a.onOpened();
				}
				for (UdpAccsessorImpl a : accessors.values()) {
					a.onOpened();
				}
			}
			while (thread.isContinue()) {
				if (selector.select() > 0) {
					Iterator<SelectionKey> it = selector.selectedKeys()
							.iterator();
					while (it.hasNext()) {
						SelectionKey selected = it.next();
						// The selector never removes keys from its selected-key set, so each key
						// is removed by hand or it would be handled again on the next pass.
						it.remove();
						if (selected.isReadable()) {
							// Returns null when no datagram is waiting, which leaves b empty and
							// skips the dispatch.
							InetSocketAddress sockAddress = (InetSocketAddress) channel
									.receive(b);
							b.flip();
							if (sockAddress != null) {
								synchronized (this) {
									for (UdpAccsessorImpl a : accessorsForBroadcast
											.values()) {
										// Each accessor gets its own position and limit over the
										// shared content, which b.clear and the next receive
										// overwrite, so a listener keeping the data must copy it
										// during the callback.
										a.onReceived(sockAddress.getAddress(),
												b.duplicate());
									}
									UdpAccsessorImpl a = accessors
											.get(sockAddress.getAddress());
									// Matched on address alone; the sender's port is ignored.
									if (a != null) {
										a.onReceived(sockAddress.getAddress(),
												b.duplicate());
									}
								}
							}
							b.clear();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		// Reached after the loop ends or after any IOException or interrupt, and reported as
		// Disconnect with no throwable in every case.
		try {
			channel.close();
			if (selector != null) {
				selector.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		fireOnClose(CloseCause.Disconnect, null);
	}

	/**
	 * Accessors are told under the lock and the adapter listener outside it; only the plain map is
	 * emptied, so broadcast accessors stay registered for a later run.
	 */
	private void fireOnClose(CloseCause cause, Throwable ex) {
		synchronized (this) {
			for (UdpAccsessorImpl a : accessorsForBroadcast.values()) {
				a.onClosed(cause, ex);
			}
			for (UdpAccsessorImpl a : accessors.values()) {
				a.onClosed(cause, ex);
			}
			accessors.clear();
		}
		UdpAdapterListener l = listener;
		if (l != null) {
			l.onClosed(cause, ex);
		}
	}

	/**
	 * <p>リモートアドレスごとのUDPアクセサです。
	 */
	private class UdpAccsessorImpl implements UdpAccessor {

		private final InetAddress address;
		private final int port;
		private SocketEventListener listener;

		public UdpAccsessorImpl(InetAddress address, int port) {
			this.address = address;
			this.port = port;
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see
		 * jp.telronor.lopnur.common.net.UdpAccessor#getRemoteAddress()
		 */
		@Override
		public InetAddress getRemoteAddress() {
			return address;
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see
		 * jp.telronor.lopnur.common.net.UdpAccessor#getPort()
		 */
		@Override
		public int getPort() {
			return port;
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see
		 * jp.telronor.lopnur.common.net.UdpAccessor#send(java.nio.ByteBuffer)
		 */
		@Override
		public void send(ByteBuffer b) throws IOException {
			// Sends nothing while the channel is still null before the first run; on the
			// non-blocking channel send may also write zero bytes when the socket buffer is full.
			synchronized (this) {
				if (channel != null) {
					channel.send(b,
							new InetSocketAddress(getRemoteAddress(), getPort()));
				}
			}
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see
		 * jp.telronor.lopnur.common.net.UdpAccessor#setListener(jp.telronor.lopnur.common
		 * .net.SocketEventListener)
		 */
		@Override
		public void setListener(SocketEventListener l) {
			listener = l;
		}

		/**
		 * <p>受信処理です。リスナへOnReceivedを飛ばします。
		 * 
		 * @param address
		 * @param b
		 */
		public void onReceived(InetAddress address, ByteBuffer b) {
			SocketEventListener l = listener;
			if (l != null) {
				l.onReceived(UdpAdapterImpl.this, address, b);
			}
		}

		/**
		 * <p>接続完了です。リスナへOnOpenedを飛ばします。
		 */
		public void onOpened() {
			SocketEventListener l = listener;
			if (l != null) {
				l.onOpened(UdpAdapterImpl.this);
			}
		}

		/**
		 * <p>切断です。リスナへOnClosedを飛ばします。
		 * 
		 * @param cause
		 * @param ex
		 */
		public void onClosed(CloseCause cause, Throwable ex) {
			SocketEventListener l = listener;
			if (l != null) {
				l.onClosed(UdpAdapterImpl.this, address,
						CloseCause.Disconnect, ex);
			}
		}

	}
}
