/*
 * Unit-checks input and view rules without a running host. It covers per-host password hash
 * storage, how MultiTouchTransporter turns pointer events into per-pointer status snapshots, and
 * how a multi-touch notification survives serialization. It also checks how ProjectionViewManager
 * switches zoom on double tap while clamping pans to the screen image. Each test builds its
 * objects directly, and java.lang.reflect.Proxy fills in the Projector and GL10 interfaces so that
 * only the calls under test matter.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import jp.telronor.lopnur.komado2.mirror.communication.HostHeader;
import jp.telronor.lopnur.komado2.mirror.communication.Image2Header;
import jp.telronor.lopnur.komado2.mirror.communication.NotificationMultiTouch;
import jp.telronor.lopnur.komado2.mirror.communication.Touch;
import jp.telronor.lopnur.komado2.mirror.gl.GLRenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
	/**
	 * Two fixed host ids, so stored hashes and serialized headers can be compared against known
	 * values.
	 */
	private static final UUID PC_A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
	private static final UUID PC_B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

	@Test
	public void passwordManagerKeepsOneHashPerHost() {
		PasswordManager manager = new PasswordManager(RuntimeEnvironment.getApplication());
		manager.store(PC_A, new byte[] {1, 2});
		manager.store(PC_B, new byte[] {3});
		assertArrayEquals(new byte[] {1, 2}, manager.find(PC_A));
		// Removing one host's hash must leave the other's alone, which is why PC_B is read back
		// after PC_A is gone.
		manager.remove(PC_A);
		assertNull(manager.find(PC_A));
		assertArrayEquals(new byte[] {3}, manager.find(PC_B));
	}

	@Test
	public void multiTouchTransporterReportsEachPointersStatusAndPosition() {
		MultiTouchTransporter transporter = new MultiTouchTransporter();
		final List<String> sent = new ArrayList<>();
		// Each callback becomes one line such as "0Move@10,20 1Down@110,120": pointer id, status,
		// then integer x and y. One assert can then check the whole sequence.
		transporter.setCallback((senderSize, remoteSize, pointers) -> {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pointers.size(); i++) {
				Touch t = pointers.valueAt(i);
				sb.append(t.getId()).append(t.getStatus()).append('@').append((int) t.getX()).append(',').append((int) t.getY()).append(' ');
			}
			sent.add(sb.toString().trim());
		});
		// Sender and remote sizes are the same 320 by 480 rectangle, so coordinates come back
		// unscaled.
		RectF size = new RectF(0, 0, 320, 480);
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			// Pointer 0 starts at (10,20) and pointer 1 at (110,120).
			at[i].x = 10 + 100 * i;
			at[i].y = 20 + 100 * i;
		}
		transporter.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0), size, size);
		// The pointer index is shifted into the action bits, so this is index 1 going down. The
		// expected line shows pointer 0 reported as Move while it happens.
		transporter.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0), size, size);
		// Only pointer 0 moves, to x=15, while pointer 1 still reports Move at its old spot.
		at[0].x = 15;
		transporter.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0), size, size);
		// Releasing index 1 reports it as Up while pointer 0 stays in the snapshot. The final
		// ACTION_UP then carries pointer 0 alone.
		transporter.onTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0), size, size);
		transporter.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0), size, size);
		assertEquals(List.of("0Down@10,20", "0Move@10,20 1Down@110,120", "0Move@15,20 1Move@110,120",
				"0Move@15,20 1Up@110,120", "0Up@15,20"), sent);
	}

	@Test
	public void multiTouchNotificationKeepsTouchesAndOnlyTheViewSize() {
		// All TOUCH_COUNT slots are filled. Every slot but 3 gets an empty touch from
		// Touch.getEmpty.
		Touch[] touches = new Touch[NotificationMultiTouch.TOUCH_COUNT];
		for (short i = 0; i < touches.length; i++) {
			touches[i] = i == 3 ? new Touch(i, Touch.Status.Move, 12.5f, 7f, 10f, 10f) : Touch.getEmpty(i);
		}
		ByteBuffer buffer = ByteBuffer.allocate(NotificationMultiTouch.SIZE);
		// Serialize must fill exactly SIZE bytes, which the zero-remaining check proves, before
		// the buffer is flipped for reading.
		new NotificationMultiTouch(PC_A, 99, new RectF(1, 2, 3, 4), new RectF(5, 5, 325, 485), touches).Serialize(buffer);
		assertEquals(0, buffer.remaining());
		buffer.flip();
		HostHeader header = HostHeader.fromByteBuffer(buffer);
		assertEquals(HostHeader.HeaderKind.MTOUCH, header.getHeaderKind());
		NotificationMultiTouch read = NotificationMultiTouch.Deserializer(header, buffer);
		assertEquals(new RectF(1, 2, 3, 4), read.getTouchRange());
		// (5,5,325,485) was written but (0,0,320,480) comes back, so only the screen size's width
		// and height survive, while the touch range keeps all four edges.
		assertEquals(new RectF(0, 0, 320, 480), read.getScreenSize());
		assertEquals(Touch.Status.Move, read.getTouches()[3].getStatus());
		assertEquals(12.5f, read.getTouches()[3].getX(), 0f);
		assertEquals(Touch.Status.None, read.getTouches()[4].getStatus());
	}

	@Test
	public void viewManagerZoomsBetweenFitAndOneToOneAndKeepsPansInside() {
		final List<Rect> prior = new ArrayList<>();
		// The proxy records each rectangle passed to requestScreenPrior and returns null for every
		// call.
		Projector projector = (Projector) Proxy.newProxyInstance(Projector.class.getClassLoader(), new Class<?>[] {Projector.class},
				(proxy, method, args) -> {
					if (method.getName().equals("requestScreenPrior")) {
						prior.add((Rect) args[0]);
					}
					return null;
				});
		GLRenderer renderer = new GLRenderer(new GLSurfaceView(RuntimeEnvironment.getApplication()), null);
		ProjectionViewManager manager = new ProjectionViewManager(RuntimeEnvironment.getApplication(), projector, renderer);
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
		// The zoom and clamp figures below are worked from this 320 by 480 surface.
		renderer.onSurfaceChanged(gl, 320, 480);

		ByteBuffer image = ByteBuffer.allocate(HostHeader.HEADER_SIZE + Image2Header.HEADER_SIZE);
		new HostHeader(HostHeader.ID_KOMADO, 0, 304, PC_A, HostHeader.ID_IMAGE2).Serialize(image);
		// The last four ints form the screen rectangle 0,0,1280,800, which the first
		// getVisibleRect assert confirms.
		image.putInt(1).putInt(3).putInt(0).putInt(0).putInt(1280).putInt(800);
		// Rewound rather than flipped: the buffer is sized to exactly both headers, so position
		// goes back to 0 with the limit still at capacity.
		image.rewind();
		HostHeader host = HostHeader.fromByteBuffer(image);
		manager.onConnected(ScreenImageProp.Create(host, Image2Header.fromByteBuffer(image)));
		assertEquals(new Rect(0, 0, 1280, 800), manager.getVisibleRect());

		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		// After the first double tap the requested region is 320 by 200 at the origin, a quarter
		// of the 1280 by 800 image in each dimension.
		manager.onDoubleTap(tap);
		assertEquals(new Rect(0, 0, 320, 200), prior.get(0));
		// The oversized scroll must be clamped. The 320-wide window stops at the right edge, 1280
		// - 320 = 960, and the top stays at 0, giving (960,0,1280,200).
		manager.onScroll(tap, tap, 5000, -5000);
		assertEquals(new Rect(960, 0, 1280, 200), manager.getVisibleRect());
		// The second double tap goes back to requesting the whole 1280 by 800 image.
		manager.onDoubleTap(tap);
		assertEquals(new Rect(0, 0, 1280, 800), prior.get(1));
	}
}
