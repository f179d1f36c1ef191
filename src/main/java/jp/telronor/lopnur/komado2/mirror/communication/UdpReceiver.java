/*
 * Receives UDP datagrams on the fixed port BuildConfig.UDP_PORT on its own thread and routes each
 * one by type. Lookup requests and responses go to LookupDeviceListeners, and cursor headers go to
 * CursorReceiverListeners. Container fragments are gathered per header kind in FragmentCollectors,
 * and each finished IMAGE2 container is passed to ImageDataViaUdpListeners. A second thread, woken
 * through notifyRetransmissionCaller, sends requests for missing sequence IDs back to the host
 * that last sent a container. start() launches the receive thread; stop() closes the socket to
 * unblock it and waits for it to end.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.telronor.lopnur.komado2.mirror.BuildConfig;
import jp.telronor.lopnur.komado2.mirror.ImageDecoder;

/**
 * run() is the body of the receive thread that start() creates; it is not meant to be called
 * directly.
 */
public class UdpReceiver implements Runnable {

	/**
	 * 接続相手
	 */
	private InetSocketAddress remoteAddress;
	/**
	 * 再送制御のタイミング
	 */
	private enum RetransmissionState {
		/**
		 * The caller thread reads these states under the retransmissionCaller monitor to decide
		 * whether to exit and how long to wait.
		 */
		Startup,	///再送制御の開始
		Continue,	///継続
		Wait,		///待機
		End			///終了
	}
	/**
	 * 再送要求パケットを送信するタイミング
	 */
	private RetransmissionState state;
	/**
	 * Wait in milliseconds used by the caller thread when it is interrupted in Startup state.
	 */
	private final static int FIRST_WAIT = 200;	//ミリ秒
	/**
	 * Wait in milliseconds between requests once the caller thread has been woken.
	 */
	private final static int CONTINUE_WAIT = 50;	//ミリ秒
	private DatagramSocket socket;
	/**
	 * Read by the receive loop before each receive. stop() sets it to false.
	 */
	private volatile boolean continueFlag = true;
	private Thread myThread = null;
	/**
	 * Cleared when run() finishes.
	 */
	private Map<Long, Pair<Bitmap,Bitmap> > cursors = new HashMap<Long, Pair<Bitmap,Bitmap> >();
	/**
	 * Placed in the HostHeader of every retransmission request.
	 */
	private UUID myUuid;
	
	/**
	 * 再送要求の間隔を計るタイマー
	 */
	private Runnable retransmissionCaller = new Runnable(){

		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// A waitTime of zero means block with no timeout until notifyRetransmissionCaller
			// wakes this thread.
			long waitTime = 0;
			while(true){
				try{
					// state is read inside the same monitor that notifyRetransmissionCaller writes
					// under, so End set before notifyAll is seen on waking.
					if( 0 == waitTime ){
						synchronized (retransmissionCaller) {
							retransmissionCaller.wait() ;
							if( RetransmissionState.End == state ){
								return;
							}
						}
					} else {
						synchronized (retransmissionCaller) {
							retransmissionCaller.wait(waitTime);
							if( RetransmissionState.End == state ){
								return;
							}
						}
					}
					//------------------------------------------------\
					// ここに来たということはタイムアウトまたは通知発生
					//------------------------------------------------/
					reqeustRetransmission();
					// After any wake-up or timeout other than End, the thread sends requests every
					// 50 ms, because this path never sets waitTime back to zero.
					waitTime = CONTINUE_WAIT;
					
				}  catch (InterruptedException e){
					//----------------------------------------------------\
					// ここに来たということは割り込み発生
					//----------------------------------------------------/
					switch(state){
					// On interrupt no request is sent, and the state picks the next wait: Startup
					// waits 200 ms, Continue 50 ms, Wait blocks until notified, and End ends the
					// thread.
					case Startup:
						waitTime = FIRST_WAIT;
						break;
					case Continue:
						waitTime = CONTINUE_WAIT;
						break;
					case Wait:
						waitTime = 0;
						break;
					case End:
						return;
					}
				}
			}
		}
	};
	/**
	 * If the caller thread is busy in reqeustRetransmission when this runs, the notify wakes
	 * nothing, but the new state is still checked after its next timed wait.
	 */
	private void notifyRetransmissionCaller(RetransmissionState state){
		synchronized (retransmissionCaller) {
			this.state = state;
			retransmissionCaller.notifyAll();
		}		
	}
	/**
	 * This is a concurrent map because the receive thread adds and removes collectors while the
	 * caller thread iterates values(). There is one collector per header kind.
	 */
	private Map<HostHeader.HeaderKind, FragmentCollector> fragmentCollectors = new ConcurrentHashMap<HostHeader.HeaderKind, FragmentCollector>();
	private long prevContainerID = 0;			// 最後に受信完了したコンテナのシリアル番号

	/**
	 * Only stores the UUID; nothing is received until start().
	 */
	public UdpReceiver(UUID uuid){
		myUuid = uuid;
	}
	
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// A new caller thread is created for each run. The finally block ends and joins it.
		Thread retransmissionCallerThread = new Thread(retransmissionCaller);
		
		try {
			// Reset so a serial number from a previous run is not mistaken for a duplicate. A
			// container whose serial is 0 is still skipped.
			prevContainerID = 0;
			
			retransmissionCallerThread.start();
			
			{
				synchronized (this) {
					// Binds the fixed port. If the bind fails, the exception reaches the outer
					// catch and run() ends.
					socket = new DatagramSocket(BuildConfig.UDP_PORT);
				}
				// One array is reused for every datagram, so anything listeners keep from the
				// buffers they are given is overwritten by the next receive.
				byte[] receiveBuffer = new byte[Communication.KOMADO_UDP_BUFFER_SIZE];
				while( true ){
					synchronized (this) {
						if( ! continueFlag ){
							//----------------------------------------------\
							// end flag 処理
							//----------------------------------------------/
							break;
						}
					}
					DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					// When stop() closes the socket, this call throws, and the outer catch ends
					// the loop.
					socket.receive(packet);	// ブロックされている
					// getData returns the whole receive array, not just the received length. Only
					// decodeOtherPacket trims it, using packet.getLength().
					byte[] bytes = packet.getData();
					
					// A datagram that can't be parsed is dropped; the next ones are still received.
					try {
						switch(CallingCardPacket.CheckPacketType(bytes) ){
						case Yelling:		// 宣言
							decodeLookupRequestPacket(bytes, packet);
							break;
						case Response:	// 応答
							decodeLookupResonsePacket(bytes, packet);
							break;
						case Other:
							decodeOtherPacket(bytes, packet);
							break;
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The caller thread is ended and joined first, because it sends through the socket
			// that is closed last.
			notifyRetransmissionCaller(RetransmissionState.End);
			try {
				retransmissionCallerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			cursors.clear();
			synchronized (this) {
				if (null != socket) {
					socket.close();
				}
			}
		}
	}

	/**
	 * CallingCardPacketの要求パケットを処理する
	 * @param bytes 受信バッファ
	 * @param packet 受信データ
	 */
	private void decodeLookupRequestPacket(byte[] bytes, DatagramPacket packet){
		// The packet is parsed once, and the same object goes to every listener with the sender
		// address. Iterating the CopyOnWriteArraySet sees a snapshot, so listeners may be added or
		// removed during delivery.
		CallingCardPacket cardPacket = CallingCardPacket.fromBytes(bytes);
		for( LookupDeviceListener listener : lookupDeviceListeners)
		{
			listener.onLookupRquest(packet.getAddress(), cardPacket );
		}					
	}
	/**
	 * CallingCardPacketの応答パケットを処理する
	 * @param bytes 受信バッファ
	 * @param packet 受信データ
	 */
	private void decodeLookupResonsePacket(byte[] bytes, DatagramPacket packet){
		CallingCardPacket cardPacket = CallingCardPacket.fromBytes(bytes);
		for( LookupDeviceListener listener : lookupDeviceListeners)
		{
			listener.onLookupResponse(packet.getAddress(), cardPacket );
		}		
	}	
	/**
	 * その他のパケットを処理する
	 * 
	 * @param bytes 受信バッファ
	 * @param packet 受信データ
	 */
	private void decodeOtherPacket(byte[] bytes, DatagramPacket packet){
		// The limit is the received length, so header parsing and fitsInBuffer see only this
		// datagram's bytes.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, packet.getLength()); 
		// Reading the HostHeader advances the position, so the sub-header is read right after it.
		HostHeader hh = HostHeader.fromByteBuffer(buffer);
		switch( hh.getHeaderKind() ){
		case CURSOR:
			CursorHeader ch = CursorHeader.fromByteBuffer(buffer);
			readForCursorImage(ch, buffer, packet.getAddress());
			break;
		case CONTAINER:
			// The sender of the latest container becomes the host for retransmission requests.
			remoteAddress = (InetSocketAddress)packet.getSocketAddress() ;
			ContainerHeader ch2 = ContainerHeader.fromByteBuffer(buffer);;
			readContainer(ch2, buffer, packet.getAddress() );
			break;	
		// Other header kinds are ignored.
		default:
			break;			
		}
	}
	/**
	 * カーソル情報の受信
	 * 
	 * @param ch カーソルヘッダ
	 * @param buffer 受信バッファ
	 * @param from 送信者
	 */
	private void readForCursorImage(CursorHeader ch,
                                    ByteBuffer buffer, InetAddress from ) {

		// When both sizes are zero, no listener is notified.
		if( 0L == ch.getImageSize() && 0L == ch.getMaskImageSize() ){		
			//----------------------------------------------------------\
			// 画像データがないときはデコードは不要
			//----------------------------------------------------------/
			return;
		}

		// The buffer wraps the receive array from offset 0, so absolute offsets into this array
		// match buffer positions.
		byte[]	bytes  = buffer.array();
		Bitmap bitmap = null;
		Bitmap bmMask = null;
		Rect rect = ch.getRect();
		if( 0!= ch.getCursorID() ){
			// The image follows the two headers, and the mask follows the image. For example, with
			// imageSize 100, maskSize 40 and limit L, the image needs offset+100 ≤ L and the mask
			// needs offset+140 ≤ L.
			long imageOffset = CursorHeader.HEADER_SIZE + HostHeader.HEADER_SIZE;
			// The decoded bitmaps only decide whether listeners are called. Listeners receive the
			// header and buffer, not the bitmaps.
			if( 0 < ch.getImageSize() && fitsInBuffer(buffer, imageOffset, ch.getImageSize()) ){
				bitmap = BitmapFactory.decodeByteArray(bytes, 
						CursorHeader.HEADER_SIZE + HostHeader.HEADER_SIZE, (int)ch.getImageSize());
			}
			if( 0 < ch.getMaskImageSize() && 0 <= ch.getImageSize()
					&& fitsInBuffer(buffer, imageOffset + ch.getImageSize(), ch.getMaskImageSize()) ){
				bmMask = BitmapFactory.decodeByteArray(bytes, 
						CursorHeader.HEADER_SIZE + HostHeader.HEADER_SIZE + (int)ch.getImageSize(),(int)ch.getMaskImageSize() );
			}

			// BitmapFactory returns null for undecodable data, so a nonzero cursor ID whose image
			// and mask both fail or fall out of range is dropped.
			if( null == bitmap && null == bmMask  ){
				return ;
			}
		} else {
			// A cursor ID of 0 skips decoding and still notifies listeners.
			Log.w("cursor", "id = 0");
		}
		
		for( CursorReceiverListener listener : cursorRecieverListenerers )
		{
			listener.onCursor(from, ch, buffer);

		}

	}

	/**
	 * 指定範囲が受信データ内に収まるか判定する
	 */
	private static boolean fitsInBuffer(ByteBuffer buffer, long offset, long length) {
		// Comparing length against limit - offset avoids overflowing offset + length. For example,
		// with limit 1000 and offset 60, a length of 940 fits but 941 does not.
		long limit = buffer.limit();
		return 0 <= offset && 0 <= length && offset <= limit && length <= limit - offset;
	}

	/**
	 * 画像データのヘッダを読み込む
	 * 
	 * @param subHeader	　コンテナデータ部のヘッダ
	 * @param buffer	受信バッファ
	 * @param from		送信者
	 */
	private void readContainer(ContainerHeader subHeader, ByteBuffer buffer, InetAddress from ){
		//----------------------------------------------------------------\
		// 前処理
		//----------------------------------------------------------------/
		HostHeader.HeaderKind hk = HostHeader.getHostKind(subHeader.getContainerDataType());
		// The collector is keyed by the kind derived from the container's data type.
		FragmentCollector fc = fragmentCollectors.get(hk);
		// Only the last completed serial counts as received, so fragments of older containers
		// start a new collection.
		if( prevContainerID == subHeader.getSerialNumber() ){
			// 受信済み
			return ;
		}
		// The first fragment of a kind creates its collector and wakes the caller thread.
		if( null == fc ){
			fc = new FragmentCollector();
			fragmentCollectors.put(hk, fc);
			notifyRetransmissionCaller(RetransmissionState.Startup);
		}		
		//----------------------------------------------------------------\
		// 追加
		//----------------------------------------------------------------/
		synchronized (fc) {		
			// Locked on fc because the caller thread reads the same collector for missing IDs.
			fc.collect(subHeader, buffer);
			//----------------------------------------------------------------\
			// 後処理
			//----------------------------------------------------------------/
			if( fc.isComplete() ){
				switch( hk  ){
				// Only IMAGE2 is delivered. Other kinds are reset but stay in the map.
				case IMAGE2:{
					onCompleteToReadImage(fc.getByteBuffer());
					// prevContainerID drops late fragments of this container, and removal makes
					// the next container get a new collector.
					fragmentCollectors.remove(hk);	// 一旦削除
					prevContainerID = fc.getSerialNumber();
					notifyRetransmissionCaller(RetransmissionState.Wait);
					}
					break;
				default:
					break;
				}
				fc.reset();
			}
		}
	}
	/**
	 * 画像データの受信完了に伴う処理.
	 * @param compBuffer 受信完了したデータ
	 */
	private void onCompleteToReadImage(ByteBuffer compBuffer){
		// Skips the HostHeader of the assembled data. After the Image2Header, the position is at
		// the image payload.
		HostHeader.fromByteBuffer(compBuffer);
		Image2Header image2Header = Image2Header.fromByteBuffer(compBuffer);
		for(ImageDataViaUdpListener listener : imageDataViaUdpListeners )
		{
			// Each listener gets its own slice at the payload, so one listener moving its position
			// does not move another's. The content is shared.
			ByteBuffer slice = compBuffer.slice();				
			listener.onCompleteImage( this, image2Header, slice);
		}		
	}
	/**
	 * 再送要求処理
	 */
	private void reqeustRetransmission(){
		//----------------------------------------------------------------\
		// FragmentCollectorだけに横断的に見る処理
		//----------------------------------------------------------------/
		for (FragmentCollector fragmentCollector : fragmentCollectors.values()) {
			// The request is built under the collector lock, and the send happens after the lock
			// is released.
			ByteBuffer packetBuffer = null;
			synchronized (fragmentCollector) {
				List<Integer> needSequenceIds = fragmentCollector.getRetransmissionIDs();
				// Collectors with no missing IDs, or that report not available, get no request.
				if (needSequenceIds.isEmpty()) {
					continue;
				}
				if (!fragmentCollector.isAvailable()) {
					continue;
				}

				HostHeader hostHeader = new HostHeader(HostHeader.ID_KOMADO_E,
						48L, 300L,
						myUuid, HostHeader.ID_RETRANSMISSION_REQ);

				RetransmissionRequest requestHeader = new RetransmissionRequest(fragmentCollector.getContainerDataType(),
						fragmentCollector.getSerialNumber(), needSequenceIds.size());
				// The size is getHeaderSize() plus four bytes per missing ID; for example, three
				// IDs add 12 bytes.
				packetBuffer = ByteBuffer
						.allocate((int) (hostHeader.getHeaderSize() + requestHeader.getCountOfSequenceID() * 4L));
				hostHeader.Serialize(packetBuffer);
				requestHeader.toByteBuffer(packetBuffer);

				for (Integer integer : needSequenceIds) {
					packetBuffer.putInt(integer);
				}
			}

			// The request goes to the last container sender on UDP_PORT, through the receiving
			// socket.
			InetSocketAddress target = new InetSocketAddress(remoteAddress.getAddress(), BuildConfig.UDP_PORT);
			try {
				// The buffer is not flipped, so its limit equals its capacity and the whole
				// allocated array is sent.
				DatagramPacket packet = new DatagramPacket(packetBuffer.array(), packetBuffer.arrayOffset(), packetBuffer.limit(), target);
				socket.send(packet);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Listener sets are copy-on-write, so the receive thread iterates a snapshot while add and
	 * remove run under the object lock.
	 */
	private Set<CursorReceiverListener> cursorRecieverListenerers = new CopyOnWriteArraySet<CursorReceiverListener>();
	/**
	 * カーソル情報受信の通知先に追加する
	 * 
	 * @param listener カーソル情報受信の通知先リスナー
	 */
	public synchronized void addCursorListener(CursorReceiverListener listener){
		cursorRecieverListenerers.add(listener);
	}
	/**
	 * カーソル情報受信の通知先リストから削除する

	 * 
	 * @param listener カーソル情報受信の通知先リスナー
	 */
	public synchronized void removeCursorListener(CursorReceiverListener listener){
		cursorRecieverListenerers.remove(listener);
	}
	private Set<LookupDeviceListener> lookupDeviceListeners = new CopyOnWriteArraySet<LookupDeviceListener>();
	/**
	 * デバイスの情報の通知先に追加する
	 * 
	 * @param listener デバイスの通知先リスナー
	 */
	public synchronized void addSenderSeekerListener(LookupDeviceListener listener){
		lookupDeviceListeners.add(listener);
	}
	/**
	 * デバイスの情報の通知先に削除する
	 * 
	 * @param listener デバイスの通知先リスナー
	 */
	public synchronized void removeSenderSeekerListener(LookupDeviceListener listener){
		lookupDeviceListeners.remove(listener);
	}
	
	private Set<ImageDataViaUdpListener> imageDataViaUdpListeners = new CopyOnWriteArraySet<ImageDataViaUdpListener>();	
	
	/**
	 * 画像の通知先に追加する
	 * 
	 * @param listener 画像の通知先リスナー
	 */
	public synchronized void addImageDataViaUdpListener(ImageDataViaUdpListener listener){
		imageDataViaUdpListeners.add(listener);
	}
	/**
	 * 画像の通知先に削除する
	 * 
	 * @param listener 画像の通知先リスナー
	 */
	public synchronized void removeImageDataViaUdpListener(ImageDataViaUdpListener listener){
		imageDataViaUdpListeners.remove(listener);
	}
	/**
	 * Reports whether a receive thread has been started and has not yet ended.
	 */
	private boolean isAlive(){
		synchronized (this) {
			return ( null != myThread && myThread.isAlive() );
		}
	}
	/**
	 * UDP受信を開始する
	 */
	public void start(){
		// A new thread is created only when none is running. continueFlag is set back to true
		// before the thread starts.
		if( !isAlive() ){
			synchronized (this) {
				myThread = new Thread(this);
				continueFlag = true;
				myThread.start();
			}
		}
	}
	/**
	 * UDP受信を停止する
	 */
	public void stop(){
		// The socket is closed first so a receive() blocked in run() throws and the loop can end.
		if( isAlive() ){
			//-------------------------------------------------------------\
			// 受信待ちでブロックしているスレッドを解放するため
			//-------------------------------------------------------------/
			try{
				if( null != socket )
					socket.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if( null != myThread && myThread.isAlive() ){
				synchronized (myThread) {
					continueFlag = false;
					myThread.notifyAll();		
				}
				try {
					// Waits at most one second. myThread is cleared afterwards even if the thread
					// is still running.
					myThread.join(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			
			myThread = null;
		}
	}	
}
