/*
 * Drives KomadoActivity through connecting to a PcHost on loopback, using the activity, controller
 * and host from HostTestBase. The tests connect from the address field's Done action, from the
 * history dialog and from the Connect button. They also cancel with back on the progress dialog,
 * ignore a blank address, fail to reach an absent host, and lose and regain the frame signal.
 * Progress is read from visible panels, the host's request log, Robolectric toasts and, by
 * reflection, the projector's private listener and renderer. Each wait goes through
 * AppHarness.waitFor, which idles the main looper between checks.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.telronor.lopnur.komado2.mirror.gl.GLRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest extends HostTestBase {
	private void connectTo(String address) {
		((EditText) activity.findViewById(R.id.editTextIP)).setText(address);
		activity.findViewById(R.id.buttonConnectToIP).performClick();
	}

	/** Whether a thread started after those given decodes images. */
	private static boolean decoding(Set<Thread> before) {
		// Threads in before are left out; any other thread counts when its stack has an
		// ImageDecoder DecodeRunner frame, matched by class name at the moment of sampling.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
				.anyMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(ImageDecoder.class.getName() + "$DecodeRunner")));
	}

	@Test
	public void addressDoneConnectsKeepsHistoryAndMenuDisconnects() {
		// Taken before connecting, so decoder threads started by the connection can be told from
		// threads that already existed.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		EditText field = activity.findViewById(R.id.editTextIP);
		shadowOf(activity).setCurrentFocus(field);
		field.setText("127.0.0.2");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppHarness.waitFor("connected", () -> !shown(R.id.connectionPanel));
		// A successful connect stores the address as the connection history in the default shared
		// preferences.
		assertEquals("127.0.0.2", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(KomadoActivity.SETTINGS_CONNECTION_HOSTORY, ""));
		assertTrue(decoding(before));

		AppHarness.chooseMenuItem(activity, R.id.item_disconnect);
		AppHarness.waitFor("charging", () -> shown(R.id.chargingPanel));
		AppHarness.waitFor("connection closed", () -> host.getLog().contains("CLOSED"));
		// After a disconnect the decoder threads must end as well, not only the socket.
		AppHarness.waitFor("decoding stopped", () -> !decoding(before));
	}

	@Test
	public void backOnTheProgressDialogCancelsTheConnection() throws Exception {
		// With frames paused the connection stays waiting, so the progress dialog is still up when
		// back is pressed.
		host.setFramesPaused(true);
		connectTo("127.0.0.2");
		// Waits until the host has read a GET, so a connection is open when it is cancelled.
		AppHarness.waitFor("frame asked for", () -> !AppHarness.lastGet(host).isEmpty());
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProgressFragmentDialog.class.getName()))
				.getDialog().onBackPressed();
		AppHarness.waitFor("connection closed", () -> host.getLog().contains("CLOSED"));
	}

	@Test
	public void historyEntryConnects() {
		// The first activity is torn down so that a new one reads the history written below during
		// its setup.
		controller.pause().stop().destroy();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(KomadoActivity.SETTINGS_CONNECTION_HOSTORY, "127.0.0.2 127.0.0.5").commit();
		controller = Robolectric.buildActivity(KomadoActivity.class).setup();
		activity = controller.get();
		assertEquals("127.0.0.2", ((EditText) activity.findViewById(R.id.editTextIP)).getText().toString());

		activity.findViewById(R.id.editTextIP).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment history = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(IPHistoryDialogFragment.class.getName());
		AlertDialog dialog = (AlertDialog) history.getDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		AppHarness.waitFor("connected", () -> !shown(R.id.connectionPanel));
	}

	@Test
	public void emptyAddressDoesNothing() {
		// An address of only whitespace counts as empty.
		connectTo("  ");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressFragmentDialog.class.getName()));
		assertTrue(shown(R.id.connectionPanel));
		assertTrue(host.getLog().isEmpty());
	}

	@Test
	public void addressWithoutHostFailsBackToSelection() {
		// Nothing listens at this address, so the connect fails with a toast and goes back to
		// selection, not to charging.
		connectTo("127.0.0.9");
		AppHarness.waitFor("fail toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.warn_fail_to_connect_pc), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(R.id.connectionPanel));
		assertTrue(!shown(R.id.chargingPanel));
	}

	@Test
	public void framesReachTheRendererUntilTheSignalIsLost() throws Exception {
		List<Rect> frames = recordRefreshedFrames();
		connectTo("127.0.0.2");
		AppHarness.waitFor("three frames", () -> frames.size() >= 3);
		assertTrue(!shown(R.id.connectionPanel));
		String get = host.getLog().get(host.getLog().size() - 1);
		// Takes the VIEW field of the latest GET as left,top,right,bottom; e.g. VIEW=0,0,1280,720
		// expects a last frame of 1280 by 720.
		String view = get.replaceAll(".*/VIEW=([0-9,]+)/.*", "$1");
		String[] v = view.split(",");
		assertEquals(new Rect(0, 0, Integer.parseInt(v[2]) - Integer.parseInt(v[0]), Integer.parseInt(v[3]) - Integer.parseInt(v[1])),
				frames.get(frames.size() - 1));
		// The renderer is private to ProjectorImpl, so it is read by reflection to check that
		// cursor 1 was cached.
		Field rendererField = ProjectorImpl.class.getDeclaredField("glRenderer");
		rendererField.setAccessible(true);
		GLRenderer renderer = (GLRenderer) rendererField.get(projector());
		AppHarness.waitFor("cursor drawn", () -> renderer.isCachedCursor(1));

		host.setFramesPaused(true);
		// The real sleep lets frames already in flight arrive; idleFor then moves the main
		// looper's clock 5 s on, so delayed no-signal work can run.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AppHarness.waitFor("no signal", () -> shown(R.id.nosignalPanel));
		int before = frames.size();
		host.setFramesPaused(false);
		AppHarness.waitFor("signal back", () -> !shown(R.id.nosignalPanel) && frames.size() > before);

		host.setFramesPaused(true);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AppHarness.waitFor("no signal", () -> shown(R.id.nosignalPanel));
		// The no-signal panel's own disconnect button must also lead to charging and a closed
		// connection.
		activity.findViewById(R.id.button_nosignal_disconnect).performClick();
		AppHarness.waitFor("charging", () -> shown(R.id.chargingPanel));
		AppHarness.waitFor("connection closed", () -> host.getLog().contains("CLOSED"));
	}

	private Projector projector() throws Exception {
		Field projectorField = KomadoActivity.class.getDeclaredField("projector");
		projectorField.setAccessible(true);
		return (Projector) projectorField.get(activity);
	}

	/** Wraps the projector's listener so that each onRefresh with a bitmap records its size. */
	private List<Rect> recordRefreshedFrames() throws Exception {
		Projector projector = projector();
		Field listenerField = ProjectorImpl.class.getDeclaredField("listener");
		listenerField.setAccessible(true);
		// The original listener is kept, so the proxy forwards every call to it.
		ProjectorListener listener = (ProjectorListener) listenerField.get(projector);
		List<Rect> frames = new CopyOnWriteArrayList<>();
		projector.setListener((ProjectorListener) Proxy.newProxyInstance(ProjectorListener.class.getClassLoader(),
				new Class<?>[] {ProjectorListener.class}, (proxy, method, args) -> {
					// args[2] is onRefresh's bitmap; calls without one are forwarded but not
					// recorded.
					if (method.getName().equals("onRefresh") && args[2] != null) {
						Bitmap bitmap = (Bitmap) args[2];
						// Only the bitmap's size is kept, as a rect from the origin.
						frames.add(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
					}
					return method.invoke(listener, args);
				}));
		return frames;
	}
}
