/*
 * Exercises the networking layer against real loopback sockets under Robolectric. The TCP test
 * runs a server and client on one port through a byte exchange, a peer close, a reconnect, a
 * second server that cannot take the same port, and a refused connect after the server closes. The
 * UDP test registers a host accessor and a broadcast accessor on one adapter, checks which
 * datagrams each gets, sends back to the host, stops, then starts an adapter on a port already
 * held. The detector test toggles the active network. Events turns callbacks into strings in a
 * blocking queue, so the test thread can wait for them in order.
 */
package jp.telronor.lopnur.common.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
	private static final int PORT = 53460;

	/** Queues each event as text: "connected", "received:TEXT", "closed:CAUSE". */
	private static class Events implements SocketEventListener {
		/**
		 * Bounded at 100; add throws if more than 100 events pile up unread.
		 */
		final BlockingQueue<String> queue = new ArrayBlockingQueue<>(100);

		String next() throws InterruptedException {
			// Waits up to 10 s, so a missing event fails with "no event" instead of hanging the
			// test.
			String event = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("no event", event);
			return event;
		}

		/**
		 * Opened is not queued, so next() only ever returns connect, receive and close events.
		 */
		@Override
		public void onOpened(Object source) {
		}

		@Override
		public void onConnected(Object source, InetAddress remoteAddress) {
			queue.add("connected");
		}

		@Override
		public void onClosed(Object source, InetAddress remoteAddress, CloseCause cause, Throwable e) {
			queue.add("closed:" + cause);
		}

		@Override
		public void onReceived(Object source, InetAddress remoteAddress, ByteBuffer buffer) {
			// Copies only the bytes between the buffer's position and limit.
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			queue.add("received:" + new String(bytes, StandardCharsets.US_ASCII));
		}
	}

	private static ByteBuffer ascii(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void tcpClientAndServerExchangeBytesAndReportCloseCauses() throws Exception {
		TcpServerAdapter server = TcpServer.newServer(PORT);
		final Events serverSide = new Events();
		// Capacity one: it hands each accepted peer to the test thread, which empties it with poll
		// before the reconnect adds a second peer.
		final BlockingQueue<TcpClientAdapter> accepted = new ArrayBlockingQueue<>(1);
		server.setListener(new ServerSocketEventListener() {
			@Override
			public void onOpened(Object source) {
			}

			@Override
			public void onAccepted(Object source, TcpClientAdapter client) {
				// The listener is set inside onAccepted, before the test thread can get the peer
				// from the queue and send through it.
				client.setListener(serverSide);
				accepted.add(client);
			}

			@Override
			public void onClosed(Object source, Throwable cause) {
			}
		});
		server.open();
		// The pause gives the server time to bind before the client connects.
		Thread.sleep(200);

		TcpClientAdapter client = TcpClient.newClient(new InetSocketAddress("localhost", PORT));
		Events clientSide = new Events();
		client.setListener(clientSide);
		client.connect();
		assertEquals("connected", clientSide.next());
		TcpClientAdapter peer = accepted.poll(10, TimeUnit.SECONDS);
		assertEquals(1, server.getClients().length);

		client.send(ascii("GET/VER=3.4\r\n"));
		assertEquals("received:GET/VER=3.4\r\n", serverSide.next());
		peer.send(ascii("answer"));
		assertEquals("received:answer", clientSide.next());

		peer.close();
		// A close from the server side reaches the client as Disconnect, not as a failure, and
		// leaves it unconnected.
		assertEquals("closed:Disconnect", clientSide.next());
		assertFalse(client.isConnected());
		// The same client object connects again after a close, and the server accepts it as a new
		// peer.
		client.connect();
		assertEquals("connected", clientSide.next());
		assertNotNull(accepted.poll(10, TimeUnit.SECONDS));
		client.close();
		assertEquals("closed:Disconnect", clientSide.next());

		// A second server on the port still held by the first: its open must end in onClosed with
		// a non-null cause and leave it not running.
		TcpServerAdapter busy = TcpServer.newServer(PORT);
		final BlockingQueue<Throwable> busyClosed = new ArrayBlockingQueue<>(1);
		busy.setListener(new ServerSocketEventListener() {
			@Override
			public void onOpened(Object source) {
			}

			@Override
			public void onAccepted(Object source, TcpClientAdapter client) {
			}

			@Override
			public void onClosed(Object source, Throwable cause) {
				busyClosed.add(cause);
			}
		});
		busy.open();
		assertNotNull(busyClosed.poll(10, TimeUnit.SECONDS));
		assertFalse(busy.isRunning());
		server.close();

		// With the server closed nothing listens on the port, so this connect is reported as
		// FailedToConnect rather than Disconnect.
		TcpClientAdapter refused = TcpClient.newClient(new InetSocketAddress("localhost", PORT));
		Events refusedSide = new Events();
		refused.setListener(refusedSide);
		refused.connect();
		assertEquals("closed:FailedToConnect", refusedSide.next());
	}

	@Test
	public void udpAccessorsGetTheirSendersDatagramsAndSendToTheirAddress() throws Exception {
		UdpAdapter adapter = UdpClient.newClient(PORT);
		Events fromHost = new Events();
		Events fromAnyone = new Events();
		UdpAccessor host = adapter.register(InetAddress.getByName("127.0.0.2"), false);
		host.setListener(fromHost);
		adapter.register(InetAddress.getByName("127.255.255.255"), true).setListener(fromAnyone);
		adapter.start();

		DatagramSocket hostSocket = new DatagramSocket(null);
		// Reuse-address has to be set before bind so the test socket can share the port with the
		// adapter's socket.
		hostSocket.setReuseAddress(true);
		hostSocket.bind(new InetSocketAddress("127.0.0.2", PORT));
		DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0));
		Thread.sleep(200);
		other.send(new DatagramPacket(new byte[] {'K', 'M', 'D', 'a'}, 4, new InetSocketAddress("127.0.0.1", PORT)));
		// A sender that is not registered reaches only the broadcast accessor.
		assertEquals("received:KMDa", fromAnyone.next());
		hostSocket.send(new DatagramPacket(new byte[] {'K', 'M', 'D', 'z'}, 4, new InetSocketAddress("127.0.0.1", PORT)));
		assertEquals("received:KMDz", fromAnyone.next());
		// The registered host's datagram goes to both accessors; the broadcast one is checked
		// first.
		assertEquals("received:KMDz", fromHost.next());

		// The accessor sends to its registered address on the shared port, so the host socket
		// receives it.
		host.send(ascii("tuch"));
		DatagramPacket packet = new DatagramPacket(new byte[16], 16);
		hostSocket.setSoTimeout(10000);
		hostSocket.receive(packet);
		assertEquals("tuch", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));

		adapter.stop();
		// poll without waiting requires the host accessor's Disconnect to be queued by the time
		// stop returns, and the next check requires exactly one event.
		assertEquals("closed:Disconnect", fromHost.queue.poll());
		assertTrue(fromHost.queue.isEmpty());
		hostSocket.close();
		other.close();

		// The holder keeps the next port busy, so the adapter cannot bind and start must report
		// closed.
		DatagramSocket holder = new DatagramSocket(PORT + 1);
		UdpAdapter unbound = UdpClient.newClient(PORT + 1);
		final BlockingQueue<String> unboundEvents = new ArrayBlockingQueue<>(2);
		unbound.setListener(new UdpAdapterListener() {
			@Override
			public void onOpened(Object source) {
				unboundEvents.add("opened");
			}

			@Override
			public void onClosed(Object source, Throwable ex) {
				unboundEvents.add("closed");
			}
		});
		unbound.start();
		// Only the first event is checked; it must be closed rather than opened.
		assertEquals("closed", unboundEvents.poll(10, TimeUnit.SECONDS));
		holder.close();
	}

	@Test
	public void networkDetectorTellsItsListenerOfChanges() {
		Context context = RuntimeEnvironment.getApplication();
		NetworkDetector detector = NetworkDetector.register(context);
		final List<String> changes = new ArrayList<>();
		detector.setListener(new NetworkDetector.Listener() {
			@Override
			public void onAvailableNetwork(NetworkDetector d) {
				changes.add("available");
			}

			@Override
			public void onUnavailableNetwork(NetworkDetector d) {
				changes.add("unavailable");
			}
		});
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo active = connectivity.getActiveNetworkInfo();
		// Clearing the active network and broadcasting CONNECTIVITY_ACTION must make the detector
		// report unavailable; idling delivers the broadcast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Restoring the original network info must report available, and the list must hold
		// exactly these two changes in this order.
		shadowOf(connectivity).setActiveNetworkInfo(active);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("unavailable", "available"), changes);
		NetworkDetector.unregister(context);
	}
}
