/*
 * Discovers hosts on the local network by broadcasting a Yelling calling card over UDP and
 * collecting Response calling cards into a map keyed by host UUID. Create() picks the broadcast
 * address and registers a UDP accessor. seek() stores the callback and starts the worker thread,
 * which rebroadcasts every 7 seconds and, after each wait, drops network hosts that have been
 * silent for 30 seconds or more. Hosts whose isViaUsb() is true are never expired. The map and
 * callback are guarded by this object's monitor, and the callback fires after each update, removal
 * or sweep.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.telronor.lopnur.common.ThreadWrapper;
import jp.telronor.lopnur.common.net.CloseCause;
import jp.telronor.lopnur.common.net.SocketEventListener;
import jp.telronor.lopnur.common.net.UdpAccessor;
import jp.telronor.lopnur.common.net.UdpAdapter;
import jp.telronor.lopnur.komado2.mirror.BuildConfig;

/**
 * 送信側(Host)を探索
 */
public class SenderSeekerWithBroadcastUdp implements SenderSeeker, Runnable, SocketEventListener
{
	public static final UUID UUID_USB_HOST = UUID.fromString("EB22A68E-5CFE-4ADD-A7CD-E47D356E979C");

	private final UUID uuid;
	private final String name;
	private final UdpAccessor udpAccessor;
	private final ThreadWrapper thread;

	private SenderSeekerCallback callback;
	private final Map<UUID, HostInformation> hosts = new HashMap<UUID, HostInformation>();

	private SenderSeekerWithBroadcastUdp(UUID uuid, String name, UdpAccessor sender)
	{
		this.uuid = uuid;
		this.name = name;
		this.udpAccessor = sender;
		if (sender == null)
		{
			this.thread = null;
		}
		else
		{
			this.thread = new ThreadWrapper(this);
		}
	}

	/**
	 * 
	 * @param context
	 * @param uuid
	 * @param name
	 * @param factory
	 * @return
	 */
	static public SenderSeekerWithBroadcastUdp Create(Context context, UUID uuid, String name, UdpAdapter factory)
	{
		try
		{
			InetSocketAddress sa = getBroadcastAddress(context);
			if (sa==null)
			{
				// With no broadcast address the seeker has no accessor and no thread, so seek()
				// and cancel() start and stop nothing, and only injected hosts appear.
				return new SenderSeekerWithBroadcastUdp(uuid, name, null);
			}

			UdpAccessor accessor = factory.register(sa.getAddress(), true);
			return new SenderSeekerWithBroadcastUdp(uuid, name, accessor);
		}
		catch (IOException e)
		{
			// A registration failure yields null, so callers must handle a missing seeker.
			return null;
		}
	}

	public static InetSocketAddress getBroadcastAddress(Context context) throws IOException
	{
		// ブロードキャストアドレスの取得
		InetSocketAddress sa = getBroadcastAddressWithWifiManager(context);
		if(sa != null)
		{
			return sa;
		}

		// ネットワークインターフェースをすべて取得
		Enumeration<NetworkInterface> netinfs = NetworkInterface.getNetworkInterfaces();
		while (netinfs.hasMoreElements())
		{
			NetworkInterface netif = netinfs.nextElement();

			List<InterfaceAddress> rets = netif.getInterfaceAddresses();
			// Falls back to the first IPv4 broadcast address on any interface, in enumeration
			// order; IPv6 addresses report no broadcast and are skipped.
			for (InterfaceAddress ainf : rets)
			{

				if (ainf.getBroadcast() == null)
				{
					continue;
				}
				if (ainf.getBroadcast() instanceof Inet4Address)
				{
					// ブロードキャストアドレスが存在すればそれを使う
					return new InetSocketAddress(ainf.getBroadcast(), BuildConfig.UDP_PORT);
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 */
	public static InetSocketAddress getBroadcastAddressWithWifiManager(Context context) throws IOException
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled())
		{
			return null;
		}
		DhcpInfo di = wm.getDhcpInfo();
		int ipAddress = di.ipAddress;
		int subnetMask = di.netmask;
		int ba = (ipAddress & subnetMask);
		int ms = ~subnetMask;
		ba = ba | ms;
		byte[] ipbytes = new byte[4];
		// DhcpInfo keeps the first octet in the lowest byte of the int, so byte i is taken from
		// shift 8*i to build the address in normal order.
		for (int i = 0; i < 4; ++i)
		{
			int v = ba >> (8 * i);
			ipbytes[i] = (byte) (v & 0xFF);
		}

		return new InetSocketAddress(InetAddress.getByAddress(ipbytes), BuildConfig.UDP_PORT);
	}

	@Override
	public void cancel()
	{
		if (this.thread != null)
		{
			try
			{
				this.thread.stop();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void seek(SenderSeekerCallback listener)
	{
		if (listener == null)
		{
			throw new NullPointerException();
		}
		this.callback = listener;
		// The thread is started only when it is not already running; a repeated call just swaps
		// the callback.
		if (this.thread != null && !this.thread.isAlive())
		{
			this.thread.start();
		}
	}

	@Override
	public synchronized void clear()
	{
		// A zero age limit removes every host not connected via USB.
		sweep(0);
	}

	@Override
	public synchronized List<HostInformation> getHosts()
	{
		// Returns a new list that callers can iterate without holding the lock while the map
		// changes; the HostInformation objects themselves are shared.
		ArrayList<HostInformation> ret = new ArrayList<HostInformation>();
		for (HostInformation hi : this.hosts.values())
		{
			ret.add(hi);
		}
		return ret;
	}

	@Override
	public void run()
	{
		try
		{
			this.udpAccessor.setListener(this);

			CallingCardPacket ccp = CallingCardPacket.fromParams(CallingCardPacket.Kind.Yelling, Communication.KOMADO_COMMUNICATIONS_VERSION_MAJOR, Communication.KOMADO_COMMUNICATIONS_VERSION_MINOR, this.uuid, this.name);
			byte[] buff = ccp.toBytes();

			while (true)
			{
				if (!thread.isContinue())
					break;
				
				// 送信
				this.udpAccessor.send(ByteBuffer.wrap(buff));
				synchronized(this)
				{
					// wait() releases the monitor during the 7-second pause, which lets received
					// packets, getHosts() and other synchronized calls proceed.
					this.wait(7000L);
				}

				// 前回受信分が一定時間なかった場合は消す
				this.sweep(30000L);
			}

		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit path (flag cleared, interrupt or send failure), so the flag is
			// cleared and the listener detached in each case.
			this.thread.setContinue(false);
			synchronized(this)
			{
				this.udpAccessor.setListener(null);
			}
		}

	}

	/**
	 * 受信パケット処理
	 * 
	 * @param sender
	 * @param senderAddress
	 * @param buffer
	 */
	@Override
	public void onReceived(Object sender, InetAddress senderAddress, ByteBuffer buffer)
	{
		// The first four bytes are read to pick the packet kind, and mark/reset rewinds so the
		// decoder sees the packet from its start. A packet shorter than four bytes throws
		// BufferUnderflowException.
		byte[] head = new byte[4];
		((Buffer) buffer).mark();
		buffer.get(head);
		((Buffer) buffer).reset();

		CallingCardPacket.Kind kind = CallingCardPacket.CheckPacketType(head);
		switch (kind)
		{
		case Yelling:
			decodeLookupRequestPacket(senderAddress, buffer);
			break;
		case Response:
			decodeLookupResonsePacket(senderAddress, buffer);
			break;
		default:
			// それ以外は無視
			break;
		}
	}

	@Override
	public void onOpened(Object sender)
	{
		// 処理なし
	}

	@Override
	public void onConnected(Object sender, InetAddress connectedHost)
	{
		// 処理なし
	}

	@Override
	public void onClosed(Object sender, InetAddress disconnectedHost, CloseCause closeCause, Throwable cause)
	{
		// 処理なし
	}

	/**
	 * USBなどで接続したホストを追加
	 * @param info
	 */
	public synchronized void injectHost(HostInformation info)
	{
		// A host with the same UUID is replaced, and the callback runs while this lock is held.
		if (this.hosts.containsKey(info.getUuid()))
		{
			this.hosts.remove(info.getUuid());
		}
		this.hosts.put(info.getUuid(), info);
		fireCallback();
	}

	/**
	 * 指定UUIDのhostを削除
	 * @param uuid
	 */
	public synchronized void removeHost(UUID uuid)
	{
		if (this.hosts.containsKey(uuid))
		{
			this.hosts.remove(uuid);
		}
		fireCallback();
	}

	/**
	 * 送信側からの検索応答
	 * 
	 * @param senderAddress
	 * @param buffer
	 */
	private void decodeLookupResonsePacket(InetAddress senderAddress, ByteBuffer buffer)
	{
		CallingCardPacket ccp = CallingCardPacket.fromBytes(buffer);
		long now = new Date().getTime();
		
		UUID uuid = ccp.getUuid();
		synchronized(this)
		{
			// Both branches store a fresh entry stamped with the current time and viaUsb false,
			// which restarts its 30-second expiry. The callback fires outside the lock here.
			if (this.hosts.containsKey(ccp.getUuid()))
			{
				// 既存の登録を新しい情報で置き換える
				this.hosts.remove(uuid);
				HostInformation host = new HostInformationImpl(senderAddress, uuid, ccp.getName(), ccp.isNeedsPassword(), false, ccp.getVersion(), now);
				this.hosts.put(uuid, host);
			}
			else
			{
				HostInformation host = new HostInformationImpl(senderAddress, uuid, ccp.getName(), ccp.isNeedsPassword(), false, ccp.getVersion(), now);
				this.hosts.put(uuid, host);
			}
		}
		fireCallback();
	}

	/**
	 * 検索要求パケット処理 無視
	 * 
	 * @param senderAddress
	 * @param buffer
	 */
	private void decodeLookupRequestPacket(InetAddress senderAddress, ByteBuffer buffer)
	{
		// 無視
	}

	private synchronized void sweep(long tick)
	{
		long now = new Date().getTime();
		List<UUID> uuids = new ArrayList<UUID>();

		// UUIDs are collected first and removed afterwards, since removing from the map while
		// iterating its values would throw ConcurrentModificationException. For example, with tick
		// 30000 a host last updated 31 s ago has diff 31000 and is removed.
		for (HostInformation host : this.hosts.values())
		{
			long diff = now - host.getUpdatedTime();
			if (diff >= tick)
			{
				if (!host.isViaUsb())
				{
					uuids.add(host.getUuid());
				}
			}
		}

		for (UUID uuid : uuids)
		{
			this.hosts.remove(uuid);
		}
		// Fires once per sweep, even when nothing was removed.
		fireCallback();
	}

	private void fireCallback()
	{
		if (this.callback != null)
		{
			this.callback.onUpdate(this);
		}
	}

}
