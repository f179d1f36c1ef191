/*
 * Checks the communication package's wire formats against hand-built bytes. StateGraphForReceived
 * must parse a stream of host messages identically however the stream is split into reads, and
 * must reject an unknown type. FragmentCollector must join the fragments of one image in any order
 * and refuse fragments that don't fit. ConnectionHistory, RequestMaker and CallingCardPacket are
 * checked for the addresses they keep, the command text they write and a packet round trip. The
 * message and feed helpers build messages and pass them through the graph the way a socket reader
 * would.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.telronor.lopnur.komado2.mirror.communication.CallingCardPacket;
import jp.telronor.lopnur.komado2.mirror.communication.ContainerHeader;
import jp.telronor.lopnur.komado2.mirror.communication.CursorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.ErrorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentCollector;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentsImageHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.RequestMaker;
import jp.telronor.lopnur.komado2.mirror.communication.TouchInformation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
	/**
	 * Fixed host UUID written into every header and expected back from calling cards.
	 */
	private static final UUID HOST = UUID.fromString("12345678-1234-1234-1234-123456789abc");

	private static ByteBuffer message(byte[] type, int size) {
		// The header records the total length, header plus body, and the buffer is left positioned
		// just after it, ready for the body.
		ByteBuffer buffer = ByteBuffer.allocate(HostHeader.HEADER_SIZE + size);
		new HostHeader(HostHeader.ID_KOMADO, HostHeader.HEADER_SIZE + size, 304, HOST, type).Serialize(buffer);
		return buffer;
	}

	/** Records what the graph parsed, one line each. */
	private static class Parsed implements StateGraphForReceivedListener {
		/**
		 * One entry per parsed message, in arrival order, compared against the expected list.
		 */
		final List<String> lines = new ArrayList<>();

		@Override
		public void onReceivedImage(ScreenImageProp prop, ByteBuffer data) {
			// A null data buffer prints as "-", the form expected for a fragments image with
			// nothing following.
			lines.add("image " + prop.getRequestID() + " " + prop.getScreenRect().width() + " "
					+ (data == null ? "-" : data.get(0) + "+" + data.remaining()));
		}

		@Override
		public void onImageViaUdp() {
			lines.add("udp");
		}

		@Override
		public void onReceivedError(ErrorHeader errorHeader) {
			lines.add("error " + errorHeader.getErrorCode1());
		}

		@Override
		public void onReceivedHostInformation(HostInformationHeader hostHeader) {
			lines.add("name " + hostHeader.getName() + " " + hostHeader.getOsType());
		}

		@Override
		public void onReceivedTouchInformation(TouchInformation touchInfo) {
			lines.add("touch " + touchInfo.getTouchStatus());
		}

		@Override
		public void onReceivedCursor(CursorHeader cursorHeader, ByteBuffer data) {
			lines.add("cursor " + cursorHeader.getCursorID());
		}
	}

	/** Hands the stream over in pieces of the given size, the way TcpClientAdapterImpl does. */
	private static List<String> feed(byte[] stream, int piece) {
		Parsed parsed = new Parsed();
		StateGraphForReceived graph = new StateGraphForReceived(parsed);
		// 65536 bytes holds the whole test stream, so compact never runs out of room.
		ByteBuffer recv = ByteBuffer.allocate(65536);
		for (int at = 0; at < stream.length; at += piece) {
			recv.put(stream, at, Math.min(piece, stream.length - at));
			recv.flip();
			int before;
			// onReceived is called again as long as it consumes bytes and some remain. A call that
			// consumes nothing means the message is still partial, so the loop waits for the next
			// piece.
			do {
				before = recv.position();
				graph.onReceived(recv);
			} while (before < recv.position() && recv.hasRemaining());
			// compact moves the unread tail to the front, so the next piece is appended right
			// after it.
			recv.compact();
		}
		return parsed.lines;
	}

	@Test
	public void stateGraphParsesMessagesWhateverTheReadsSplit() {
		ByteBuffer stream = ByteBuffer.allocate(4096);
		ByteBuffer name = message(HostHeader.ID_HOST_INFORMATION, HostInformationHeader.HEADER_SIZE);
		name.put("PC".getBytes());
		// After the two name bytes, 238 more are skipped, making a 240-byte name area before the
		// eight trailing ints.
		name.position(name.position() + 238);
		name.putInt(3).putInt(4).putInt(0).putInt(0).putInt(1).putInt(10).putInt(0).putInt(0);
		stream.put(name.array());
		// The 76 header bytes are 19 ints: request id 7, then 3, then 16 ints whose first four are
		// 0,0,1280,800 and the rest 10, then the data length 300.
		ByteBuffer image = message(HostHeader.ID_IMAGE2, 76 + 300);
		image.putInt(7).putInt(3);
		for (int i = 0; i < 16; i++) {
			image.putInt(i < 4 ? (i == 2 ? 1280 : i == 3 ? 800 : 0) : 10);
		}
		image.putInt(300);
		// Only the first data byte is set, which feed reports as 42; the other 299 stay zero.
		image.put((byte) 42);
		stream.put(image.array());
		ByteBuffer error = message(HostHeader.ID_ERROR, ErrorHeader.HEADER_SIZE);
		error.putInt(101).putInt(0);
		stream.put(error.array());
		ByteBuffer touch = message(HostHeader.ID_TOUCH_INFO, TouchInformation.HEADER_SIZE);
		touch.putInt(1).putInt(2).putInt(4);
		stream.put(touch.array());
		// A fragments-image header with no fragments after it, expected as image 8 of width 640
		// with null data.
		ByteBuffer noFragments = message(HostHeader.ID_FRAGMENTS_IMAGE, FragmentsImageHeader.HEADER_SIZE);
		noFragments.putInt(8).putInt(3).putInt(0).putInt(0).putInt(640).putInt(400);
		stream.put(noFragments.array());
		byte[] bytes = new byte[stream.position()];
		stream.flip();
		stream.get(bytes);

		// The expected strings are matched exactly, spelling included.
		List<String> expected = List.of("name PC Winodws", "image 7 1280 42+300", "error 101", "touch TouchAvailable",
				"image 8 640 -");
		// The piece sizes cover the whole stream at once, single bytes, and sizes that split
		// headers and bodies at different points.
		for (int piece : new int[] {bytes.length, 1, 7, 33, 100}) {
			assertEquals("pieces of " + piece, expected, feed(bytes, piece));
		}
	}

	@Test
	public void stateGraphRejectsAnUnknownMessage() {
		// An unknown four-byte type with an empty body.
		byte[] bytes = message(new byte[] {'x', 'x', 'x', 'x'}, 0).array();
		try {
			feed(bytes, bytes.length);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	private static ContainerHeader fragment(int index, int count, int offset, int size, long serial) {
		// 10 is fixed for every fragment; the oversized refusals below go past it (8+5 and 5+6).
		return new ContainerHeader(HostHeader.ID_IMAGE3, index, count, size, 10, offset, serial, 1);
	}

	@Test
	public void fragmentCollectorJoinsFragmentsInAnyOrder() {
		FragmentCollector collector = new FragmentCollector();
		byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		// Fragment 2 of 3 arrives first, so indices 0 and 1 are then reported for retransmission.
		assertFalse(collector.collect(fragment(2, 3, 8, 2, 5), ByteBuffer.wrap(data, 8, 2)));
		assertEquals(List.of(0, 1), collector.getRetransmissionIDs());
		// A duplicate of fragment 2 raises no error and does not complete the image.
		assertFalse(collector.collect(fragment(2, 3, 8, 2, 5), ByteBuffer.wrap(data, 8, 2)));
		assertFalse(collector.collect(fragment(0, 3, 0, 4, 5), ByteBuffer.wrap(data, 0, 4)));
		// collect returns true only when the last missing fragment lands, and the bytes are then
		// joined in offset order.
		assertTrue(collector.collect(fragment(1, 3, 4, 4, 5), ByteBuffer.wrap(data, 4, 4)));
		byte[] joined = new byte[10];
		collector.getByteBuffer().get(joined);
		assertArrayEquals(data, joined);
		assertTrue(collector.getRetransmissionIDs().isEmpty());

		// reset drops the joined image, so isAvailable turns false.
		collector.reset();
		assertFalse(collector.isAvailable());
	}

	@Test
	public void fragmentCollectorRefusesForeignOrOversizedFragments() {
		FragmentCollector collector = new FragmentCollector();
		// Fragment 0 of 2 with serial 5 starts the image. Each bad header must throw: serial 6,
		// index 2 with a count of 2, offset 8 plus size 5 past 10, and size 6 past 10.
		collector.collect(fragment(0, 2, 0, 5, 5), ByteBuffer.wrap(new byte[5]));
		for (ContainerHeader bad : new ContainerHeader[] {fragment(1, 2, 5, 5, 6), fragment(2, 2, 5, 5, 5),
				fragment(1, 2, 8, 5, 5), fragment(1, 2, 5, 6, 5)}) {
			try {
				collector.collect(bad, ByteBuffer.wrap(new byte[5]));
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void connectionHistoryKeepsThreeNewestAddresses() {
		// Starts empty because Robolectric gives each test fresh shared preferences.
		ConnectionHistory history = ConnectionHistory.loadFromPreferences(RuntimeEnvironment.getApplication());
		assertEquals(0, history.getList().length);
		for (String address : new String[] {"10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.1", "10.0.0.4"}) {
			assertTrue(history.push(address));
		}
		// A host name and a blank string are refused, and push returns false.
		assertFalse(history.push("pc.example"));
		assertFalse(history.push(" "));
		history.saveToPreferences(RuntimeEnvironment.getApplication());
		assertArrayEquals(new String[] {"10.0.0.4", "10.0.0.1", "10.0.0.3"},
				ConnectionHistory.loadFromPreferences(RuntimeEnvironment.getApplication()).getList());
	}

	@Test
	public void requestMakerWritesCommandLines() {
		UUID me = UUID.fromString("00000000-0000-0000-0000-000000000001");
		// The 3 and 4 appear in every command as VER=3.4.
		RequestMaker maker = new RequestMaker("my phone/1", 36, 3, 4, me);
		String first = maker.makeGetFirstCommand(RequestMaker.Codec.JPG, false, new Rect(0, 0, 320, 200), 1, null);
		// The device name is URL form encoded: the space becomes + and the slash becomes %2F.
		assertTrue(first, first.startsWith("GET/VER=3.4/UUID=" + me + "/CODEC=JPG/VIEW=0,0,320,200/CURSOR=false/IMAGE=false/WHOLE=true/REQUEST_ID=1/REQUEST_NAME=true/DEVICE_NAME=my+phone%2F1/"));
		assertTrue(first.endsWith("/TOUCH_INFO=true/SPLIT_IMG=true/CURSOR_TCP=true\r\n"));
		String get = maker.makeGetCommand(RequestMaker.Codec.JPG, new Rect(8, 16, 648, 416), true, new Rect(2, 4, 162, 104), false, 9, new byte[] {0x0a, (byte) 0xff});
		// Key bytes are written as two lowercase hex digits each, so 0x0a,0xff gives 0aff.
		assertTrue(get, get.contains("/RECT=8,16,648,416/VIEW=2,4,162,104/CURSOR=true/WHOLE=false/KEY=0aff/REQUEST_ID=9/"));
		// TRIAL_TIMEOUT is sent as CAUSE=2.
		assertEquals("DISCONNECT/VER=3.4/UUID=" + me + "/CAUSE=2\r\n", maker.makeNotifyDisconnect(RequestMaker.CauseDisconnect.TRIAL_TIMEOUT));
		// Packet data is URL-safe Base64: 0xff,0xff encodes to __8=, where standard Base64 gives
		// //8=.
		assertEquals("PACKET/VER=3.4/UUID=" + me + "/TYPE=tuch/DATA=__8=\r\n", maker.makeDataPacket("tuch", new byte[] {(byte) 0xff, (byte) 0xff}));
	}

	@Test
	public void callingCardsSurviveTheRoundTrip() {
		CallingCardPacket request = CallingCardPacket.fromParams(CallingCardPacket.Kind.Yelling, 3, 4, HOST, "phone");
		byte[] bytes = request.toBytes();
		// Request and response packets each have their own fixed length.
		assertEquals(CallingCardPacket.LENGTH_OF_REQ, bytes.length);
		assertEquals(CallingCardPacket.Kind.Yelling, CallingCardPacket.CheckPacketType(bytes));
		CallingCardPacket read = CallingCardPacket.fromBytes(bytes);
		// Versions 3 and 4 read back as 304, major times 100 plus minor.
		assertEquals(304, read.getVersion());
		assertEquals(HOST, read.getUuid());
		assertEquals("phone", read.getName());
		assertFalse(read.isNeedsPassword());

		// The name is longer than forty characters and must come back cut to 40.
		byte[] response = CallingCardPacket.fromParams(CallingCardPacket.Kind.Response, 2, 99, HOST, "a name longer than forty characters, cut to forty").toBytes();
		assertEquals(CallingCardPacket.LENGTH_OF_RES, response.length);
		CallingCardPacket answer = CallingCardPacket.fromBytes(response);
		assertEquals(CallingCardPacket.Kind.Response, answer.getKind());
		// 2 and 99 read back as 299, by the same rule.
		assertEquals(299, answer.getVersion());
		assertEquals(40, answer.getName().length());
		// Three bytes that match no packet give Kind.Other instead of an exception.
		assertEquals(CallingCardPacket.Kind.Other, CallingCardPacket.CheckPacketType(new byte[] {'K', 'M', 'D'}));
	}
}
