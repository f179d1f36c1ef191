/*
 * Runs a blocking TCP accept loop on its own thread and reports open, accept and close events to
 * one listener. open calls close to end any earlier loop, then starts the thread; run binds a
 * ServerSocketChannel, wraps each accepted SocketChannel in a client adapter, stores it in the
 * client list and reports it. The list and the listener use this object's lock, while channel is
 * read from other threads by close and isRunning.
 */
package jp.telronor.lopnur.common.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import jp.telronor.lopnur.common.ThreadWrapper;

/**
 * <p>TCPサーバの機能を提供します。
 */
class TcpServerAdapterImpl implements TcpServerAdapter, Runnable {

	private ServerSocketChannel channel;
	private final int port;
	private ThreadWrapper thread;
	private ServerSocketEventListener listener;
	private LinkedList<TcpClientAdapter> clients = new LinkedList<TcpClientAdapter>();

	public TcpServerAdapterImpl(int port) {
		this.port = port;
		thread = new ThreadWrapper(this);
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread th, Throwable ex) {
				// Read before closing, so onClosed is reported only when the thread died while the
				// socket was still open.
				boolean isRunning = isRunning();
				try {
					if (channel != null) {
						channel.close();
					}
				} catch (IOException e) {
				}
				if (isRunning) {
					fireOnClosed(ex);
				}
			}
		});
	}

	@Override
	public void open() {
		close();
		thread.start();
	}

	@Override
	public void close() {
		try {
			ServerSocketChannel ch = channel;
			if (ch != null) {
				// Closing wakes a blocked accept with an AsynchronousCloseException, which is an
				// IOException, so run leaves its loop through the IOException branch.
				ch.close();
			}
		} catch (IOException e) {
		}
		try {
			thread.stop();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public synchronized boolean isRunning() {
		ServerSocketChannel ch = channel;
		return (ch == null) ? false : ch.isOpen();
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public synchronized TcpClientAdapter[] getClients() {
		return clients.toArray(new TcpClientAdapter[0]);
	}

	@Override
	public synchronized void setListener(ServerSocketEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		// The list is emptied and filled on the accept thread under the lock that getClients and
		// removeClient hold.
		synchronized (this) {
			clients.clear();
		}
		// Sent before the socket is opened or bound, so isRunning is still false here; a bind
		// failure then follows with onClosed carrying the exception.
		fireOnOpend();
		try {
			channel = ServerSocketChannel.open();
			channel.socket().bind(address);
			while (thread.isContinue()) {
				SocketChannel client = channel.accept();
				if (client != null) {
					TcpClientAdapterImpl clientAccessor = new TcpClientAdapterImpl(
							client,
							(InetSocketAddress) client.socket()
									.getRemoteSocketAddress(), this);
					// The client is listed before the listener hears of it, so getClients called
					// inside onAccepted already includes it.
					synchronized (this) {
						clients.add(clientAccessor);
					}
					fireOnAccepted(clientAccessor);
				}
			}
			fireOnClosed(null);
		} catch (NotYetConnectedException e) {
			fireOnClosed(e);
			e.printStackTrace();
		} catch (CancelledKeyException e) {
			fireOnClosed(e);
			e.printStackTrace();
		} catch (IOException e) {
			// A failed bind leaves the channel open; it is closed so isRunning reports false.
			try {
				if (channel != null) {
					channel.close();
				}
			} catch (IOException e1) {
			}
			fireOnClosed(e);
			e.printStackTrace();
		}
	}

	private void fireOnOpend() {
		// Copied to a local so a concurrent setListener(null) cannot turn into a null call between
		// the check and the use.
		ServerSocketEventListener l = listener;
		if (l != null) {
			l.onOpened(this);
		}
	}

	private void fireOnAccepted(TcpClientAdapter accessor) {
		ServerSocketEventListener l = listener;
		if (l != null) {
			l.onAccepted(this, accessor);
		}
	}

	private void fireOnClosed(Throwable ex) {
		ServerSocketEventListener l = listener;
		if (l != null) {
			l.onClosed(this, ex);
		}
	}

	public synchronized void removeClient(TcpClientAdapter accacsor) {
		clients.remove(accacsor);
	}

}
