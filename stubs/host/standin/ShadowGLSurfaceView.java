/*
 * Stand-in for the GL device: no GPU or EGL runs under Robolectric, so GLSurfaceView never gets a
 * surface. This shadow, registered for the start and all tests in robolectric.properties, runs the
 * queued events and the renderer on one thread of its own from onResume to onPause: it gives the
 * renderer a surface the size of the laid-out view (onSurfaceCreated, onSurfaceChanged again when
 * the size changes), draws a frame on each requestRender, and hands it a GL10 that answers
 * GL_MAX_TEXTURE_SIZE with a real device's value and new texture ids and does nothing else.
 */
package standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	/** GL_MAX_TEXTURE_SIZE of a common phone GPU. */
	public static final int MAX_TEXTURE_SIZE = 4096;

	@RealObject
	private GLSurfaceView realView;
	private GLSurfaceView.Renderer renderer;
	private final List<Runnable> events = new ArrayList<>();
	private boolean renderRequested = false;
	/** The running thread; onPause clears it, since app code on that thread may swallow the interrupt. */
	private volatile Thread thread;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * The render mode is ignored, unlike GLSurfaceView, whose default continuous mode keeps
	 * redrawing; here frames come only on requestRender or a size change.
	 */
	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		synchronized (events) {
			events.add(event);
			events.notifyAll();
		}
	}

	@Implementation
	protected void requestRender() {
		synchronized (events) {
			renderRequested = true;
			events.notifyAll();
		}
	}

	@Implementation
	protected void onResume() {
		if (thread == null && renderer != null) {
			thread = new Thread(this::run, "GLThread stand-in");
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Implementation
	protected void onPause() {
		Thread stopping = thread;
		if (stopping != null) {
			thread = null;
			stopping.interrupt();
			try {
				stopping.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void run() {
		GL10 gl = newGl();
		int width = 0;
		int height = 0;
		boolean created = false;
		try {
			while (thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
				Runnable event = null;
				boolean draw = false;
				synchronized (events) {
					if (!events.isEmpty()) {
						event = events.remove(0);
					} else if (renderRequested && created) {
						renderRequested = false;
						draw = true;
					} else {
						events.wait(20);
					}
				}
				if (event != null) {
					event.run();
				}
				if (realView.getWidth() > 0 && realView.getHeight() > 0
						&& (realView.getWidth() != width || realView.getHeight() != height)) {
					if (!created) {
						// GLSurfaceView passes its chosen EGLConfig here, but this stub passes
						// null.
						renderer.onSurfaceCreated(gl, null);
						created = true;
					}
					width = realView.getWidth();
					height = realView.getHeight();
					renderer.onSurfaceChanged(gl, width, height);
					draw = true;
				}
				if (draw) {
					renderer.onDrawFrame(gl);
				}
			}
		} catch (InterruptedException e) {
			// onPause
		}
	}

	private static GL10 newGl() {
		int[] nextTexture = {1};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11Ext.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glGetIntegerv") && (int) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
						((int[]) args[1])[(int) args[2]] = MAX_TEXTURE_SIZE;
					} else if (method.getName().equals("glGenTextures")) {
						int[] ids = (int[]) args[1];
						for (int i = 0; i < (int) args[0]; i++) {
							ids[(int) args[2] + i] = nextTexture[0]++;
						}
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						return false;
					}
					return type.isPrimitive() && type != void.class ? 0 : null;
				});
	}
}
