/*
 * Receives a remote host's screen over a network TCP link or a USB-forwarded TCP link, decodes the
 * frames through ImageDecoder onto a GL view, and sends touch and keyboard input back. start()
 * builds the handler thread, the UDP adapter, the host seeker and the bitmap sweeper; connect() or
 * connectViaUsb() then opens a link and starts the request loop in run(). That loop sends one
 * image request at a time and blocks on a latch until the frame is fixed, an error arrives or
 * cleanup runs. Received bytes go through StateGraphForReceived into the onReceived callbacks,
 * then to the decoder, then to onDecodeComplete, which records the next rectangle through
 * requestScreen. UDP containers are rebuilt per kind by FragmentCollectors, and
 * retransmissionCaller asks for their missing fragments.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import jp.telronor.lopnur.common.ThreadWrapper;
import jp.telronor.lopnur.common.net.CloseCause;
import jp.telronor.lopnur.common.net.ServerSocketEventListener;
import jp.telronor.lopnur.common.net.SocketEventListener;
import jp.telronor.lopnur.common.net.TcpClient;
import jp.telronor.lopnur.common.net.TcpClientAdapter;
import jp.telronor.lopnur.common.net.TcpServerAdapter;
import jp.telronor.lopnur.common.net.UdpAccessor;
import jp.telronor.lopnur.common.net.UdpAdapter;
import jp.telronor.lopnur.common.net.UdpClient;
import jp.telronor.lopnur.komado2.mirror.communication.Communication;
import jp.telronor.lopnur.komado2.mirror.communication.ContainerHeader;
import jp.telronor.lopnur.komado2.mirror.communication.CursorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.ErrorHeader;
import jp.telronor.lopnur.komado2.mirror.communication.FragmentCollector;
import jp.telronor.lopnur.komado2.mirror.communication.HostHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationImpl;
import jp.telronor.lopnur.komado2.mirror.communication.Image2Header;
import jp.telronor.lopnur.komado2.mirror.communication.ImageDataViaUdpListener;
import jp.telronor.lopnur.komado2.mirror.communication.OperationEventSender;
import jp.telronor.lopnur.komado2.mirror.communication.RequestMaker;
import jp.telronor.lopnur.komado2.mirror.communication.RetransmissionRequest;
import jp.telronor.lopnur.komado2.mirror.communication.SenderSeeker;
import jp.telronor.lopnur.komado2.mirror.communication.SenderSeekerWithBroadcastUdp;
import jp.telronor.lopnur.komado2.mirror.communication.Serializable;
import jp.telronor.lopnur.komado2.mirror.communication.Touch;
import jp.telronor.lopnur.komado2.mirror.communication.TouchInformation;
import jp.telronor.lopnur.komado2.mirror.communication.TouchStatus;
import jp.telronor.lopnur.komado2.mirror.gl.GLRenderer;

/**
 * Acts as the Projector for the UI, as the parse listener for StateGraphForReceived, as the
 * decoder callback and as the MultiTouchTransporter callback; its Runnable side is the request
 * loop that ThreadWrapper runs.
 */
public class ProjectorImpl implements Runnable,
		Projector,
		StateGraphForReceivedListener,
		ImageDecoder.OnDecodeComplete,
		MultiTouchTransporter.Callback {

	/**
	 * Prepended to the password in makeHash, so a hash matches only when it was made with this
	 * same prefix.
	 */
	private static final String salt = "SALT_PLACEHOLDER";

	/**
	 * Sent to the retransmission loop through notifyRetransmissionCaller; the loop reads it only
	 * in its InterruptedException handler, where it picks the next wait or, on End, returns.
	 */
	private enum RetransmissionState{
		Startup,
		Continue,
		Wait,
		End
	}
	
	/**
	 * Milliseconds the retransmission loop waits: FIRST_WAIT after an interrupt in Startup,
	 * CONTINUE_WAIT between ordinary rounds.
	 */
	private static final int FIRST_WAIT		= 200;
	private static final int CONTINUE_WAIT	= 50;
	/**
	 * Milliseconds before receiverTimeoutRunner fires after a request is sent; the first request
	 * of a connection gets the longer 10000 ms.
	 */
	private static final int RECEIVE_FRAME_TIMEOUT = 4000;
	private static final int RECEIVE_FRAME_FIRST_TIMEOUT = 10000;

	
	/**
	 * Set by prepare and by switching to TOUCH_PC; onDecodeComplete clears it after calling
	 * projectionViewManager.onConnected, so that call happens once for the next decoded frame.
	 */
	private boolean									connected = false;
	private ProjectorListener 						listener;
	private TcpClientAdapter 						tcpAdapter;
	/**
	 * Adapter accepted by the USB server socket; connectViaUsb points tcpAdapter at this same
	 * object, and isConnected and disconnect compare the two by identity to tell the USB path from
	 * the network path.
	 */
	private TcpClientAdapter 						tcpAdapterViaUsb;
	private TcpServerAdapter						tcpServerUsb;
	private UdpAdapter								udpAdapter;
	private ThreadWrapper 							thread;
	private StateGraphForReceived 					stateGraph;
	private final RequestMaker 						requestMaker;
	private final UUID								myUuid;
	private final String							myName;
	private UdpAccessor								udpAccessor;
	private SenderSeekerWithBroadcastUdp			seeker;
	private ImageDecoder							imageDecoder;
	private ProjectionViewManager					projectionViewManager;
	private GLRenderer 								glRenderer;
	private OperationEventSender					operationEventSender;
	private final MultiTouchTransporter				multiTouchTransporter;
	private RetransmissionState						state;
	private Handler 								delayHandler;
	private HandlerThread							handlerThread;

	/**
	 * Network link callbacks: a completed connect runs prepare with onUsb false, a close runs
	 * cleanup and tells the listener, and every received chunk goes to the current stateGraph.
	 */
	private SocketEventListener 					tcpListener = new SocketEventListener() {
		@Override
		public void onConnected(Object sender, InetAddress add) {
			prepare(add, false);
		}

		@Override
		public void onClosed(Object sender, InetAddress add,CloseCause cause, Throwable exception) {
			cleanup(add, cause, true);
		}

		@Override
		public void onReceived(Object sender,InetAddress add, ByteBuffer data) {
			stateGraph.onReceived(data);
		}

		@Override
		public void onOpened(Object sender) {
		}
	};

	/**
	 * USB link callbacks. On connect the link is marked PREPARED and added to the seeker as a host
	 * under UUID_USB_HOST so it appears among found hosts, a hello is sent, and a pending
	 * auto-connection request is carried out once and cleared.
	 */
	private SocketEventListener 					tcpViaUdpListener = new SocketEventListener() {
		@Override
		public void onConnected(Object sender, InetAddress add) {
			setUsbConnection(UsbConnection.PREPARED);
			final String name = context.getString(R.string.usb_connection);
			seeker.injectHost(new HostInformationImpl(
					add,SenderSeekerWithBroadcastUdp.UUID_USB_HOST, name,false, true, 303, new Date().getTime()));
			try {
				// The hello goes as US-ASCII text; encoding and send failures are only printed, so
				// the host entry stays injected either way.
				ByteBuffer hello = ByteBuffer.wrap(requestMaker.makeHello().getBytes("US-ASCII"));
				tcpAdapterViaUsb.send(hello);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (autoConnectionFlag) {
				connectViaUsb();
				autoConnectionFlag = false;
			}
		}

		@Override
		public void onClosed(Object sender, InetAddress add,CloseCause cause, Throwable exception) {
			// Only a session that reached ESTABLISHED runs cleanup; a link closed while merely
			// PREPARED just returns to IDLE and drops its host entry.
			if (UsbConnection.ESTABLISHED == getUsbConnection()) {
				cleanup(add, cause, true);
			}
			setUsbConnection(UsbConnection.IDLE);
			seeker.removeHost(SenderSeekerWithBroadcastUdp.UUID_USB_HOST);
			autoConnectionFlag = false;
		}

		@Override
		public void onReceived(Object sender,InetAddress add, ByteBuffer data) {
			stateGraph.onReceived(data);
		
		}

		@Override
		public void onOpened(Object sender) {
			
		}
	};

	/**
	 * Each accepted connection replaces tcpAdapterViaUsb and is handled at once as connected by
	 * calling tcpViaUdpListener.onConnected directly.
	 */
	private ServerSocketEventListener 				serverSocketListener = new ServerSocketEventListener() {
		
		@Override
		public void onOpened(Object sender) {
		}
		
		@Override
		public void onClosed(Object sender, Throwable exception) {
			seeker.removeHost(SenderSeekerWithBroadcastUdp.UUID_USB_HOST);
		}
		
		@Override
		public void onAccepted(Object sender, TcpClientAdapter adapter) {
			tcpAdapterViaUsb = adapter;
			tcpAdapterViaUsb.setListener(tcpViaUdpListener);
			tcpViaUdpListener.onConnected(tcpAdapterViaUsb, tcpAdapterViaUsb.getRemoteAddress());
		}
	};

	/**
	 * UDP datagrams: the generic host header picks the kind, then the same buffer is parsed by the
	 * kind's own header; kinds other than CURSOR and CONTAINER are dropped.
	 */
	private SocketEventListener 					udpListener = new SocketEventListener() {
		
		@Override
		public void onReceived(Object sender, InetAddress add, ByteBuffer data) {
			
			HostHeader hostHeader = HostHeader.fromByteBuffer(data);
		
			switch(hostHeader.getHeaderKind()){
			
			case CURSOR:
				CursorHeader cursorHeader = CursorHeader.fromByteBuffer(data);
				readForCursorImage(cursorHeader, data);
				break;
			case CONTAINER:
				ContainerHeader containerHeader = ContainerHeader.fromByteBuffer(data);
				readContainer(containerHeader, data, add);
				break;
			default:
				break;
			
			}
		}
		
		@Override
		public void onOpened(Object sender) {
		}
		
		@Override
		public void onConnected(Object sender, InetAddress add) {
		}
		
		@Override
		public void onClosed(Object sender, InetAddress add, CloseCause cause,
				Throwable exception) {
		}
	};
	/**
	 * Started in start and stopped in stop; also handed to BitmapRecyclerImpl in the constructor.
	 */
	private BitmapSweeper							bitmapSweeper = new BitmapSweeper();

	/**
	 * Read under this object's lock in readForCursorImage and written by setEnalbeCursor.
	 */
	private boolean 								canUpdateCursor = true;

	/**
	 * Passed into every image request built by sendRequest.
	 */
	private boolean 								includingCursor = false;

	/**
	 * Address of the last network connect; connect sets it to null for the USB path, which makes
	 * receiverTimeoutRunner report nothing.
	 */
	private InetAddress 							latestConnectionAddress = null;

	/**
	 * One collector per header kind, created on the first fragment of a kind and removed when an
	 * IMAGE2 container completes; a concurrent map because the UDP callback and the retransmission
	 * loop both touch it.
	 */
	private Map<HostHeader.HeaderKind , FragmentCollector> fragmentCollectors;

	/**
	 * Latch the request loop waits on for its current request; counted down by a fixed frame, a
	 * WRONG_RECTANGLE error, cleanup, or at once when no request was sent.
	 */
	private CountDownLatch							reqeustImageCompleteLatch;
	
	/**
	 * With waiting at 0 the loop waits for a notify; otherwise it waits up to waiting ms. A notify
	 * or timeout both lead to a request round and then waiting becomes 50, so after the first
	 * Startup notify, rounds repeat every 50 ms or sooner. Only an interrupt consults state.
	 */
	private Runnable 								retransmissionCaller = new Runnable() {
		@Override
		public void run() {
			int waiting = 0;
			while ( true ){
				try {
					if ( 0 == waiting ){
						//スタート直後とか、停止直後とか
						//通知が来たら再開、そうでないうちはひたすらwaitする
						synchronized (retransmissionCaller) {
							retransmissionCaller.wait();
						}
					}else{
						//通知を待つ。通知が来たらスキップ
						//来なければtimeoutする
						synchronized (retransmissionCaller) {
							retransmissionCaller.wait(waiting);	
						}
					}
					reqeustRetransmission();
					waiting = CONTINUE_WAIT;
				} catch (InterruptedException e) {
					switch (state) {
					case Startup:
						waiting = FIRST_WAIT;
						break;
					case Continue:
						waiting = CONTINUE_WAIT;
						break;
					case Wait:
						waiting = 0;
						break;
					case End:
						return;
					}
				}
			}
		}

		
	};

	/**
	 * Serial of the last completed IMAGE2 container; late fragments carrying it are ignored so a
	 * finished image is not rebuilt. It starts at 0, so a container with serial 0 is ignored until
	 * another completes.
	 */
	private long prevSerialNumber = 0;
	/**
	 * Copy-on-write so listeners may be added or removed while onCompleteToReadImage iterates over
	 * them.
	 */
	private Set<ImageDataViaUdpListener> imageDataViaUdpListeners = new CopyOnWriteArraySet<ImageDataViaUdpListener>();
	private boolean isRunning = false;
	/**
	 * Gate the request loop waits on each round; setAllowUpdate(false) stops new requests after
	 * the current one.
	 */
	private EventWait						allowUpdate = new EventWait();
	/**
	 * One-shot: tcpViaUdpListener.onConnected connects over USB when it is set and then clears it;
	 * a USB close also clears it.
	 */
	private boolean						autoConnectionFlag = false;
	private UsbConnection					usbConnection = UsbConnection.IDLE;
	/**
	 * Reset to Undefined by each prepare and filled from the host information message.
	 */
	private HostInformationHeader.OSType	latestHostOSType = HostInformationHeader.OSType.Undefined;
	/**
	 * State of the next request: isWhole asks for the full screen, and isPrior makes requestScreen
	 * ignore ordinary requests until the prior frame arrives.
	 */
	private boolean						isWhole = false;
	private boolean						isPrior = false;
	private int 							touchMode = KomadoActivity.TOUCH_PC;
	private final Context context;
	private BitmapRecycler				bitmapRecycler;

	/**
	 * Counted once when the class loads; caps the decoder at 4 threads and the recycler at 2.
	 */
	private static final int coreNum = getNumCores();
	
	/**
	 * The version code falls back to 0 if the package lookup fails; unuseRecycler true creates the
	 * recycler disabled.
	 */
	public ProjectorImpl(Context context, UUID uuid, boolean unuseRecycler) {
		this.context = context;
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();			
		}
		this.myUuid = uuid;
		this.myName = Build.MODEL;
		multiTouchTransporter = new MultiTouchTransporter();
		multiTouchTransporter.setCallback(this);
		requestMaker = new RequestMaker(this.myName, versionCode, Communication.KOMADO_COMMUNICATIONS_VERSION_MAJOR, Communication.KOMADO_COMMUNICATIONS_VERSION_MINOR, uuid);
		fragmentCollectors = new ConcurrentHashMap<HostHeader.HeaderKind, FragmentCollector>();
		Log.i("KOMADO", "use bitmap recycler");
		bitmapRecycler = new BitmapRecyclerImpl(bitmapSweeper, Math.min(2, coreNum), !unuseRecycler); 
	}

	/**
	 * Set when the receive timeout fires so cancelReceiveTimeout reports the resume exactly once.
	 */
	boolean detectReceiveTimeout = false;
	/**
	 * Posted by sendRequest on delayHandler; if no response callback removes it in time, it
	 * reports a timeout, but only for network connections.
	 */
	private final Runnable receiverTimeoutRunner = new Runnable() {
		@Override
		public void run() {
			if(latestConnectionAddress != null){
				detectReceiveTimeout = true;
				listener.onReciverTimeout(ProjectorImpl.this, latestConnectionAddress);
			}
		}
	};
	
	
	/**
	 * Must run before any connection, since prepare, cleanup, requestScreen and the touch paths
	 * all use projectionViewManager.
	 */
	@Override
	public void setup(GLSurfaceView glSurfaceView) {
		glRenderer = new GLRenderer(glSurfaceView, bitmapRecycler);
		projectionViewManager = new ProjectionViewManager(context, this,
				glRenderer);
		glSurfaceView.setRenderer(glRenderer);
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Runs once a link is up: builds a fresh decoder, resets the frame serial, chooses how input
	 * events travel, then marks connected, records a whole-screen request, opens the update gate
	 * and tells the listener.
	 */
	private void prepare(InetAddress address, final boolean  onUsb) {
		
		latestHostOSType = HostInformationHeader.OSType.Undefined;
		int num = Math.min(4, coreNum);
		imageDecoder = new ImageDecoder(this, num, bitmapRecycler);
		
		ScreenImageProp.resetSerial();
		
		imageDecoder.start();
		detectReceiveTimeout = false;
		if(onUsb){
			// Over USB only "tuch" and "kybd" events are forwarded, wrapped as text data packets
			// on the TCP link; the send repeats until the packet has no bytes left because one
			// send may write only part.
			operationEventSender = new OperationEventSender(myUuid, myName, new OperationEventSender.Sender() {
				
				@Override
				public void send(Serializable serial) throws IOException {
					if(isConnected()){
						String typeCode = serial.getTypeString();
						if(typeCode.equals("tuch") || typeCode.equals("kybd")){
							ByteBuffer buffer = ByteBuffer.allocate(serial.getSize());
							serial.Serialize(buffer);
							buffer.flip();
							ByteBuffer packet = ByteBuffer.wrap(requestMaker.makeDataPacket(serial.getTypeString(), buffer.array()).getBytes("US-ASCII"));
							do{
								tcpAdapter.send(packet);
							}while(0 < packet.remaining());
						}
					}
				}
			});
		}else{
			// On the network path events are serialized straight into a UDP datagram, and dropped
			// if no accessor is registered.
			operationEventSender = new OperationEventSender(myUuid, myName, new OperationEventSender.Sender() {
				
				@Override
				public void send(Serializable serial) throws IOException {
					if(null != udpAccessor){
					
						ByteBuffer buffer = ByteBuffer.allocate(serial.getSize());
						serial.Serialize(buffer);
						buffer.flip();
						udpAccessor.send(buffer);
					}
				}
			});
		}
		operationEventSender.start();

		connected = true;
		// Gives the request loop, already started by setupRequstThread, a rectangle; until
		// latestRect is set the loop keeps going round without sending.
		requestScreen(true);
		setAllowUpdate(true);
		if (null != listener) {
			listener.onConnected(ProjectorImpl.this, address, onUsb);
		}
	}
	
	/**
	 * Tears down one session: cancels the timeout, stops the decoder, clears the view, optionally
	 * tells the listener, frees the latch, stops the request thread and input sender, unregisters
	 * UDP, and sets firstRequest so the next connection starts with the first-command request.
	 */
	private void cleanup(InetAddress addr, CloseCause cause, boolean notify) {
		delayHandler.removeCallbacks(receiverTimeoutRunner);
		try {
			// A connection that never opened has no decoder yet.
			if ( null != imageDecoder ){
				imageDecoder.stop();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		projectionViewManager.clear();
		if (null != listener && notify ) {
			listener.onClosed(ProjectorImpl.this, addr, cause, notify);
		}
		// Counting the latch down first lets the request loop leave its await before its thread is
		// stopped below.
		synchronized (this) {
			if ( null != reqeustImageCompleteLatch ){
				reqeustImageCompleteLatch.countDown();
			}
		}
		try {
			if ( null != thread ){
				thread.stop();
			}
			if ( null != operationEventSender ){
				operationEventSender.stop();
			}
		} catch (InterruptedException e) {
		}
		if ( null != udpAccessor ){
			udpAdapter.unregister(udpAccessor);
		}
		firstRequest = true;
	}


	/**
	 * The flag is read under the lock, but the cursor update itself runs outside it.
	 */
	private void readForCursorImage(CursorHeader cursorHeader, ByteBuffer data) {

		boolean enable = false;
		synchronized (this) {
			enable = canUpdateCursor;
		}
		if ( !enable ){
			return;
		}

		projectionViewManager.updateCursor(cursorHeader, data);
	}

	/**
	 * notifyAll needs the loop's monitor; writing state inside the same block makes the new state
	 * visible to the loop when it wakes.
	 */
	private void notifyRetransmissionCaller(RetransmissionState retransmissionState) {
		synchronized (retransmissionCaller)
		{
			state = retransmissionState;
			retransmissionCaller.notifyAll();
		}
		
	}

	/**
	 * Routes a UDP fragment by its container data type. Fragments of the last finished serial are
	 * dropped, a new kind gets a collector and starts the retransmission loop, and a completed
	 * IMAGE2 container goes to the listeners, after which its collector is removed, its serial
	 * remembered and the loop told to Wait.
	 */
	private void readContainer(ContainerHeader containerHeader, ByteBuffer data,
			InetAddress fromAdd) {

		HostHeader.HeaderKind hostKind = HostHeader.getHostKind(containerHeader.getContainerDataType());
 
		FragmentCollector collector = fragmentCollectors.get(hostKind );

		if(prevSerialNumber == containerHeader.getSerialNumber()){
			//すでに完了したデータなので無視
			return;
		}
		
		if ( null == collector ) {
			collector = new FragmentCollector();
			fragmentCollectors.put(hostKind, collector);
			notifyRetransmissionCaller(RetransmissionState.Startup);
		} 
		
		synchronized (collector) {
			collector.collect(containerHeader, data);
			if (collector.isComplete()) {

				switch (hostKind) {
				case IMAGE2:
					onCompleteToReadImage(collector.getByteBuffer());
					fragmentCollectors.remove(hostKind);
					prevSerialNumber = collector.getSerialNumber();
					notifyRetransmissionCaller(RetransmissionState.Wait);
					break;
				default:
					break;
				}
				// For IMAGE2 the collector is already out of the map, so this clears a detached
				// object; for other kinds the same collector is kept and reused.
				collector.reset();
			}	
		}
	}

	public synchronized void addImageDataViaUdpListener(ImageDataViaUdpListener listener){
		imageDataViaUdpListeners.add(listener);
	}

	public synchronized void removeImageDataViaUdpListener(ImageDataViaUdpListener listener){
		imageDataViaUdpListeners.remove(listener);
	}

	/**
	 * The host header result is thrown away; the Image2Header is parsed next and each listener
	 * gets a slice starting wherever that parsing left the buffer.
	 */
	private void onCompleteToReadImage(ByteBuffer byteBuffer) {

		HostHeader.fromByteBuffer(byteBuffer);
		
		Image2Header header = Image2Header.fromByteBuffer(byteBuffer);

		for (ImageDataViaUdpListener listener : imageDataViaUdpListeners) {
			listener.onCompleteImage(this, header, byteBuffer.slice());
		}
	}


	/**
	 * Each collector with missing fragments that reports itself available gets one UDP packet: a
	 * host header of type ID_RETRANSMISSION_REQ, the request naming data type, serial and count,
	 * then one 4-byte int per missing ID.
	 */
	private void reqeustRetransmission() {

		// A collector with nothing missing, or one not available, is skipped; the collectors after
		// it still get their requests.
		for ( FragmentCollector collector : fragmentCollectors.values() ){
			ByteBuffer buffer = null; 
			synchronized ( collector ) {
				List<Integer> idList = collector.getRetransmissionIDs();
				if (idList.isEmpty()){
					// 欠損しているパケットが無いので次へ
					continue;
				}
				if ( !collector.isAvailable() ){
					continue;
				}
				
				// 再送要求を組み立てる
				HostHeader hostHeader
				 = new HostHeader(HostHeader.ID_KOMADO_E, 48L, 300L, myUuid, HostHeader.ID_RETRANSMISSION_REQ);
				RetransmissionRequest request = new RetransmissionRequest(collector.getContainerDataType(), collector.getSerialNumber(), idList.size());
				// Example: three missing IDs give the host header size plus 12 bytes; the sum is
				// computed as a long and cast to int.
				buffer = ByteBuffer.allocate((int)(hostHeader.getHeaderSize() + request.getCountOfSequenceID() * 4L)); // byte数
				hostHeader.Serialize(buffer);
				request.toByteBuffer(buffer);
				
				for(Integer seqid : idList){
					buffer.putInt(seqid);
				}
			}
			// Flipped and sent outside the collector lock, so a slow send does not block fragment
			// collection.
			buffer.flip();
			try {
				udpAccessor.send(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public synchronized boolean isRunning() {
		return isRunning;
	}

	/**
	 * Does nothing if already running. The handler thread carries the receive-timeout runnable,
	 * the UDP adapter binds the fixed port, and any earlier seeker is cancelled before a new one
	 * is made on that adapter.
	 */
	@Override
	public synchronized void start() {
		if(isRunning){
			return;
		}
		handlerThread = new HandlerThread("image_response");
		handlerThread.start();
		delayHandler = new Handler(handlerThread.getLooper());
		udpAdapter = UdpClient.newClient(BuildConfig.UDP_PORT);
		udpAdapter.start();
		if( null != seeker ){
			seeker.cancel();
		}
		seeker = SenderSeekerWithBroadcastUdp.Create(context, myUuid, myName, udpAdapter);
		tcpServerUsb = null;
		bitmapSweeper.start();
		isRunning = true;
		Log.i("KOMADO", "projector - start ");
	}

	/**
	 * Quitting the handler thread also drops any pending timeout; the recycler is cleared before
	 * the sweeper is stopped.
	 */
	@Override
	public synchronized void stop() {
		isRunning = false;
		handlerThread.quit();
		if(null != thread){
			try {
				thread.stop();
			} catch (InterruptedException e) {
			}
		}
		if( null != seeker ){
			seeker.cancel();
		}
		if(null != tcpServerUsb){
			tcpServerUsb.close();
		}
		if(null != tcpAdapter){
			tcpAdapter.close();
		}
		if (null != tcpAdapterViaUsb) {
			tcpAdapterViaUsb.close();	
		}
		if ( null != udpAdapter ){
			udpAdapter.stop();
		}
		bitmapRecycler.clear();
		try {
			if (null != bitmapSweeper) {
				bitmapSweeper.stop();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i("KOMADO", "projector - stop");
	}

	@Override
	public void setDefaultViewSize(int width, int height) {
		projectionViewManager.setDefualtViewSize(width, height);
	}

	/**
	 * An address equal to the USB link's remote takes the USB path, with no timeout reporting.
	 * Otherwise the listener may refuse, the previous adapter is closed, a new TCP client is
	 * started on the fixed port, the UDP accessor is registered again for this address, and the
	 * request thread restarts with the password hash; prepare follows from
	 * tcpListener.onConnected.
	 */
	@Override
	public synchronized void connect(InetAddress addr, byte [] passwordHash) {
		if(null != tcpAdapterViaUsb && tcpAdapterViaUsb.getRemoteAddress().equals(addr)){
			latestConnectionAddress = null;
			connectViaUsb();
		} else {
			if (null != listener) {
				if ( ! listener.onConnecting(ProjectorImpl.this, addr, false) ){
					return;
				}
			}
			if (null != this.tcpAdapter) {
				this.tcpAdapter.close();
			}
			tcpAdapter = TcpClient.newClient(new InetSocketAddress(addr, BuildConfig.TCP_PORT));
			tcpAdapter.setListener(tcpListener);
			tcpAdapter.connect();
			if ( null != udpAccessor ){
				udpAdapter.unregister(udpAccessor);
			}
			latestConnectionAddress = addr;
			udpAccessor = udpAdapter.register(addr, false);
			udpAccessor.setListener(udpListener);
			setupRequstThread(passwordHash);
		}
	}
	
	/**
	 * Needs a live USB adapter, the listener's consent and the PREPARED state; then the link
	 * becomes tcpAdapter, is marked ESTABLISHED, the request thread starts without a password, and
	 * prepare runs at once because the link is already open.
	 */
	@Override
	public synchronized void connectViaUsb() {
		if(null == tcpAdapterViaUsb || ! tcpAdapterViaUsb.isConnected()){
			return;
		}
		if (null != listener) {
			if (!listener.onConnecting(ProjectorImpl.this, tcpAdapterViaUsb.getRemoteAddress(), false)) {
				return;
			}
		}
		if ( UsbConnection.PREPARED != getUsbConnection() ){
			return;
		}
		tcpAdapterViaUsb.setListener(tcpViaUdpListener);
		tcpAdapter = tcpAdapterViaUsb;
		setUsbConnection(UsbConnection.ESTABLISHED);
		
		setupRequstThread(null);
		prepare(tcpAdapterViaUsb.getRemoteAddress(), true);
		setAllowUpdate(true);
	
	}
	
	/**
	 * A fresh stateGraph per connection keeps parse state from one link out of the next; the old
	 * request thread is stopped before a new one runs run().
	 */
	private void setupRequstThread(byte[] passwordHash) {
		stateGraph = new StateGraphForReceived(ProjectorImpl.this);
		stateGraph.clear();
		this.passwordHash = passwordHash;
		if(null != thread){
			try {
				thread.stop();
			} catch (InterruptedException e) {
			}
		}
		thread = new ThreadWrapper(ProjectorImpl.this);
		thread.start();
	}

	/**
	 * The path is decided by identity before locking. On the network path the listener is detached
	 * so closing does not trigger tcpListener's cleanup; on USB the disconnect notice is sent, the
	 * link stays open, returns to PREPARED and is offered as a host again.
	 */
	@Override
	public void disconnect(final RequestMaker.CauseDisconnect cause) {
		boolean viaUsb = false;
		if ( this.tcpAdapter == this.tcpAdapterViaUsb ){
			viaUsb = true;
		}
		
		synchronized(this){
			if(null == tcpAdapter || !tcpAdapter.isConnected()){
				return;
			}
			
			delayHandler.removeCallbacks(receiverTimeoutRunner);
			if(!viaUsb){
				tcpAdapter.setListener(null);		
			}
		}
		
		// The listener is told here with notify false, which is why both cleanup calls below pass
		// false and do not tell it twice.
		listener.onClosed(tcpAdapter, tcpAdapter.getRemoteAddress(), CloseCause.Disconnect, false);
		try {
			final boolean isViaUsb = viaUsb;
			final ByteBuffer sendMessage = ByteBuffer.wrap(requestMaker.makeNotifyDisconnect(cause).getBytes("US-ASCII"));
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if ( ! isViaUsb ){
							tcpAdapter.close();
							cleanup(getRemoteAddress(), CloseCause.Disconnect, false);
						}else{
							do{
								tcpAdapter.send(sendMessage);
							}while(0 < sendMessage.remaining());
							setUsbConnection(UsbConnection.PREPARED);
							cleanup(getRemoteAddress(), CloseCause.Disconnect, false);
							final String name = context.getString(R.string.usb_connection);
							InetAddress add = tcpAdapterViaUsb.getRemoteAddress();
							seeker.injectHost(new HostInformationImpl(
									add, SenderSeekerWithBroadcastUdp.UUID_USB_HOST, name,false, true, 303, new Date().getTime()));
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			});
			t.start();
			// Joined at once, so disconnect returns only after the close or notify has finished.
			// The close stops the receive thread, which may be the caller, so its interrupt does
			// not end the wait; else the cleanup could run into the next connection.
			boolean interrupted = false;
			while (t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * An open USB link counts as connected only once ESTABLISHED; while PREPARED it is open but no
	 * session runs on it.
	 */
	@Override
	public synchronized boolean isConnected() {
		if(tcpAdapter == null || !tcpAdapter.isConnected()){
			return false;
		}
		if (tcpAdapter == tcpAdapterViaUsb) {
			return UsbConnection.ESTABLISHED == getUsbConnection();
		}
		return true;
	}

	@Override
	public synchronized InetAddress getRemoteAddress() {
		if (null == this.tcpAdapter || !this.tcpAdapter.isConnected()) {
			return null;
		}
		return tcpAdapter.getRemoteAddress();
	}

	/**
	 * Opening the gate releases a request loop blocked in allowUpdate.waitFor; closing it stops
	 * the next round at that point.
	 */
	@Override
	public synchronized void setAllowUpdate(boolean allow) {
		if (allow) {
			allowUpdate.set();
		}else{
			allowUpdate.reset();
		}
	}

	@Override
	public synchronized void setEnalbeCursor(boolean enable) {
		canUpdateCursor = enable;
	}

	private byte[] passwordHash;

	@Override
	public HostInformationHeader.OSType getLatestHostOSType() {
		return latestHostOSType;
	} 

	@Override
	public UsbConnection getUsbConnection() {
		return usbConnection;
	}

	@Override
	public void setAutoConnectionFromUsb(boolean flag) {
		autoConnectionFlag = flag;
	}

	@Override
	public synchronized void abort() {
		if ( null != tcpAdapter ){
			tcpAdapter.shutdown();
		}

	}

	/**
	 * Every state change is passed to the listener.
	 */
	private void setUsbConnection(UsbConnection usbConnection) {
		this.usbConnection = usbConnection;
		if ( null != listener ){
			listener.onUsbConnectionStateChange(this, usbConnection);
		}
	}

	/**
	 * True at start and after each cleanup; the next sendRequest uses the first command with the
	 * longer timeout and clears it.
	 */
	private boolean	firstRequest = true;

	/**
	 * Wraps from Integer.MAX_VALUE to 1, so 0 is never a sent request ID and the loop uses it to
	 * mean no request.
	 */
	private int requestID = 0;

	/**
	 * Records the visible rectangle and its view-size mapping for the loop's next round; ignored
	 * while a prior request is pending so the prior rectangle is not overwritten.
	 */
	@Override
	public synchronized void requestScreen(boolean isWhole) {
		if(isPrior){
			return;
		}
		latestRect = projectionViewManager.getVisibleRect();
		latestViewSize = projectionViewManager.convertViewRect(latestRect);
		this.isWhole = isWhole;
	}

	/**
	 * Forces a whole-screen request and sets isPrior; the loop then stores the sent ID in
	 * priorRequestID, and onReceivedImage drops other frames until that ID arrives.
	 */
	@Override
	public synchronized void requestScreenPrior(Rect rect, Rect viewSize) {
		this.isPrior = true;
		this.latestRect = rect;
		this.latestViewSize = viewSize;
		this.isWhole = true;
	}

	/**
	 * TOUCH_PC hands the event, the view's original rect and its real size to
	 * MultiTouchTransporter, which calls back onTouchEventToTransportation; unknown modes return
	 * false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(touchMode){
		case KomadoActivity.TOUCH_OWN:
			return projectionViewManager.onTouchEvent(event);
		case KomadoActivity.TOUCH_PC:
			RectF originalRect = new RectF(projectionViewManager.getViewOriginalRect());
			RectF realSize = new RectF(projectionViewManager.getViewRealSize());
			return multiTouchTransporter.onTouchEvent(event, originalRect, realSize);
		}
		return false;
	}
	
	@Override
	public void setTouchMode(int mode) {
		if ( touchMode == mode ){
			return;
		}
		touchMode = mode;
		// Switching to TOUCH_PC sets the connected flag again, so the next decoded frame re-runs
		// projectionViewManager.onConnected.
		if ( KomadoActivity.TOUCH_PC == touchMode ){
			connected = true;
		}
	}

	@Override
	public int getTouchMode() {
		return touchMode;
	}

	/**
	 * Null before any connection or before the host has sent a header.
	 */
	@Override
	public Pair<Integer, Integer> getHostVersion() {
		if ( null == stateGraph ){
			return null;
		}
		HostHeader latestHostHeader = stateGraph.getLatestHostHeader();
		if ( null == latestHostHeader ){
			return null;
		}
		return new Pair<Integer, Integer>(latestHostHeader.getMajorVersion(), latestHostHeader.getMinorVersion());
	}

	@Override
	public UUID getHostUuid() {
		if ( null != stateGraph ){
			HostHeader latestHostHeader = stateGraph.getLatestHostHeader();
			if ( null == latestHostHeader ){
				return null;
			}
			return latestHostHeader.getUuid();
		}
		return null;
	}

	@Override
	public void setQuality(float quality) {
		projectionViewManager.setViewSizeRate(quality);
	}

	@Override
	public float getQuality() {
		return projectionViewManager.getViewSizeRate();
	}

	@Override
	public SenderSeeker getSeeker() {
		return seeker;
	}

	@Override
	public void sendWinKey() {
		try {
			if ( null != operationEventSender && isConnected() && getTouchMode() == KomadoActivity.TOUCH_PC){
				operationEventSender.sendWinKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBitmapRecyclerEnabled(boolean enabled) {
		bitmapRecycler.setEnabled(enabled);
	}

	@Override
	public void setListener(ProjectorListener listener) {
		this.listener = listener;
	}

	/**
	 * Example: at Integer.MAX_VALUE the next ID is 1, otherwise the ID plus one.
	 */
	private synchronized int increaseRequestID() {
		if (Integer.MAX_VALUE == requestID) {
			requestID = 1;
		}else{
			requestID++;
		}
		return requestID;
	}

    public synchronized int getRequestID() {
        return requestID;
    }
    
	/**
	 * Each round waits for the view and the update gate, copies the pending request under the
	 * lock, makes a new latch, sends, records a prior ID and awaits the latch; an interrupt or IO
	 * failure ends the loop.
	 */
	@Override
	public void run() {
		try {
			while (thread.isContinue()) {
				projectionViewManager.waitForInitialized();
				allowUpdate.waitFor();
				Rect requestRect = null;
				Rect viewSizeRect = null;
				boolean isWhole = false;
				boolean isPrior = false;
				synchronized(this){
					if(latestRect == null){
						continue;
					}
					requestRect = new Rect(latestRect);
					viewSizeRect = new Rect(latestViewSize);
					isWhole = this.isWhole;
					isPrior = this.isPrior;
				}

				// Made before the send so a reply arriving quickly counts down this request's
				// latch rather than the previous one.
				reqeustImageCompleteLatch = new CountDownLatch(1);

				int id = sendRequest(requestRect, viewSizeRect, isWhole);
				if ( 0 == id ){
					// というのは、条件によってはイメージリクエストを出さない場合があるから。
					// Connectedじゃないとか。そういった場合にはイメージリクエストを出さないので、次々と回さないとそもそも無限ループでうまく動作しない。
					reqeustImageCompleteLatch.countDown();
				}
				// Only a prior request keeps its ID; e.g. a prior request with ID 7 makes
				// onReceivedImage drop frames with other IDs until 7 arrives, while an ordinary
				// one leaves 0 and every frame passes.
				synchronized (this) {
					if (!isPrior){
						id = 0;
					}
					priorRequestID = id;
				}
				reqeustImageCompleteLatch.await();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private Rect latestRect;
	private Rect latestViewSize;

	/**
	 * Returns 0 when there is no open link; otherwise takes the next ID, builds the first or the
	 * regular command, arms the receive timeout and writes the whole request, returning its ID.
	 */
	private int sendRequest(Rect targetRect, Rect viewSizeRect, boolean isWhole) throws IOException {

		if (null == tcpAdapter || !tcpAdapter.isConnected()) {
			return 0;
		}
		
		increaseRequestID();
		final int requestID = getRequestID();
		long timeout = 0;
		ByteBuffer requestBuffer = null;

		try {
			String command;
			if(firstRequest){
				timeout = RECEIVE_FRAME_FIRST_TIMEOUT;
				command = requestMaker.makeGetFirstCommand(RequestMaker.Codec.JPG, includingCursor, viewSizeRect, requestID, passwordHash);
				firstRequest = false;
			}else{
				timeout = RECEIVE_FRAME_TIMEOUT;
				command = requestMaker.makeGetCommand(RequestMaker.Codec.JPG, targetRect, includingCursor, viewSizeRect, isWhole, requestID, passwordHash);
			}
			requestBuffer = ByteBuffer.wrap(command.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}

		// Posted before the bytes go out, so the reply's cancelReceiveTimeout always finds a
		// timeout to remove.
		delayHandler.postDelayed(receiverTimeoutRunner, timeout);
		
		do{
			tcpAdapter.send(requestBuffer);
		}while(0 < requestBuffer.remaining());

		return requestID;
	}

	private int priorRequestID = 0;

	/**
	 * Any reply cancels the timeout. A negative version or Obsolete kind reports onObsolete; a
	 * frame wider or taller than capacity, e.g. 3840x2160 against 2048x2048, reports overflow.
	 * Then come the touch check and the prior filter, and the frame is queued to the decoder.
	 */
	@Override
	public void onReceivedImage(ScreenImageProp prop, ByteBuffer data) {

		cancelReceiveTimeout();
		if(prop.getVersionValue() < 0 ){
			listener.onObsolete(this, tcpAdapter.getRemoteAddress());
			return;
		}
		if ( prop.getKind() == ScreenImageProp.Kind.Obsolete ){
			listener.onObsolete(this, tcpAdapter.getRemoteAddress());
			return;
		}
		// 画面容量チェック
		Rect capacity = projectionViewManager.getScreenCapacity();
		if(prop.getScreenRect().width() > capacity.width()
				|| prop.getScreenRect().height() > capacity.height()){
			listener.onOverflowingScreenSize(this, tcpAdapter.getRemoteAddress(), capacity);
			return;
		}

		// A host without touch support forces TOUCH_OWN, which handles touch locally through the view
		// manager.
		if(getTouchMode() == KomadoActivity.TOUCH_PC && TouchStatus.TouchAvailable != prop.getTouchStatus()){
			setTouchMode(KomadoActivity.TOUCH_OWN);
			listener.onUnavailableTouchStatus(this, tcpAdapter.getRemoteAddress(), prop.getTouchStatus());
		}

		
		synchronized (this) {
			if (0 != priorRequestID) {
				if (prop.getRequestID() == priorRequestID) {
					isPrior = false;
					priorRequestID = 0;
					prop.setPrior(true);
				}else{
					return;
				}
			}
		}

		
		try {
			imageDecoder.put(prop, data);
			// Only a fixed frame frees the latch; otherwise the loop keeps waiting for further
			// parts of the same request.
			if ( prop.isFixed() ){
				synchronized (this) {
					reqeustImageCompleteLatch.countDown();
				}
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A password error reports whether a hash was sent, and the latch stays held; a rectangle
	 * error frees the latch so the loop sends a new request; other codes end the session.
	 */
	@Override
	public void onReceivedError(ErrorHeader errorHeader) {
		cancelReceiveTimeout();
		Log.d("error", String.format("error code1=%d code2=%d", errorHeader.getErrorCode1(), errorHeader.getErrorCode2()));
		if ( errorHeader.getErrorCode1() == ErrorHeader.INCORRECT_PASSWORD_ERROR ) {
			listener.onAuthError(this, tcpAdapter.getRemoteAddress(), null != passwordHash );
		} else if (errorHeader.getErrorCode1() == ErrorHeader.WRONG_RECTANGLE_ERROR){
				reqeustImageCompleteLatch.countDown();
		} else {
		Log.d("KOMADO", "onReceivedError" + String.valueOf(errorHeader.getErrorCode1()));
		disconnect(RequestMaker.CauseDisconnect.ERROR);
		}
	}

	/**
	 * Removes any pending timeout; if the timeout had already fired, it clears the flag and
	 * reports the resume once.
	 */
	private void cancelReceiveTimeout() {
		delayHandler.removeCallbacks(receiverTimeoutRunner);

		InetAddress address = latestConnectionAddress;
		boolean detect = detectReceiveTimeout;
		detectReceiveTimeout = false;
		if (detect) {
			listener.onResumeReceive(this, address);
		}

	}

	/**
	 * Keeps the host OS type for getLatestHostOSType and passes the information on.
	 */
	@Override
	public void onReceivedHostInformation(
			HostInformationHeader hostHeader) {
		cancelReceiveTimeout();
		Log.d("hostinformation", String.format("host name = %s", hostHeader.getName()));
		latestHostOSType = hostHeader.getOsType();
		listener.onHostInformation(this, tcpAdapter.getRemoteAddress(), hostHeader);
	}

	@Override
	public void onReceivedTouchInformation(TouchInformation touchInfo) {
		cancelReceiveTimeout();
		listener.onTouchInformation(this, tcpAdapter.getRemoteAddress(), touchInfo);
	}

	@Override
	public void onImageViaUdp() {
		Log.d("image", "image via UDP");
		
	}

	@Override
	public void onReceivedCursor(CursorHeader cursorHeader, ByteBuffer data) {
		readForCursorImage(cursorHeader, data);
	}

	/**
	 * The first frame after connect or a switch to TOUCH_PC sets up the view; updateScreen's
	 * boolean result becomes isWhole for the next request, then the listener gets the bitmap.
	 */
	@Override
	public void onDecodeComplete(ImageDecoder sender, ScreenImageProp prop,
			Bitmap bitmap) {
		if ( connected ){
			projectionViewManager.onConnected(prop);
			connected = false;
		}
			requestScreen(projectionViewManager.updateScreen(bitmap, prop));
			listener.onRefresh(ProjectorImpl.this, prop, bitmap);
	}

	/**
	 * Touch batches go out only on a live session in TOUCH_PC mode; send failures are printed and
	 * dropped.
	 */
	@Override
	public void onTouchEventToTransportation(RectF realSize, RectF viewSize,
			SparseArray<Touch> array) {
		try {
			if ( null != operationEventSender && isConnected() && getTouchMode() == KomadoActivity.TOUCH_PC){
				operationEventSender.send(realSize, viewSize, array);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts entries named cpu plus one digit, so cpu0 to cpu9 at most; any failure, including
	 * listFiles returning null, gives 1.
	 */
	private static int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/**
	 * パスワードからハッシュを生成する。
	 */
	public static byte[] makeHash(String password) {
		// The salt and password are joined, encoded as UTF-8 and hashed with SHA-256 into 32
		// bytes; any failure returns null.
		String target = ProjectorImpl.salt + password;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return md.digest(target.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
