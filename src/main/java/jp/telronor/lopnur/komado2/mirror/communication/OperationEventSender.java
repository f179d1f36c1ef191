/*
 * Queues outgoing input events (multi-touch frames and a Windows key press) on the caller's thread
 * and sends them one at a time on a background thread through the supplied Sender. start() clears
 * the queue and starts the thread. run() first sends a Response calling card carrying the UUID and
 * name, then polls the queue for up to a second at a time. When a poll comes back empty, the same
 * calling card is sent again, so the peer hears from this side about once a second while idle.
 * stop() clears the continue flag, which run() checks at the top of each pass.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.telronor.lopnur.common.StretchBuffer;
import jp.telronor.lopnur.common.ThreadWrapper;

/**
 * 操作イベント送信クラス
 */
public class OperationEventSender implements Runnable
{
	public interface Sender
	{
		void send(Serializable data) throws IOException;
	}

	private final UUID uuid;
	private final String myName;
	private final Sender sender;
	private final LinkedBlockingQueue<Serializable> sendDataQueue = new LinkedBlockingQueue<Serializable>();
	private final StretchBuffer stretchBuffer = new StretchBuffer(2048);

	private ThreadWrapper thread;

	public OperationEventSender(UUID uuid, String myName, Sender sender)
	{
		this.uuid = uuid;
		this.myName = myName;
		this.sender = sender;
	}

	public void start()
	{
		// A call while the thread is running does nothing and keeps queued events; otherwise the
		// old queue is cleared so events from an earlier session are not sent.
		if(this.isAlive())
			return;

		// 前の送信キューを全消去
		sendDataQueue.clear();

		// スレッド開始
		this.thread = new ThreadWrapper(this);
		this.thread.start();
	}

	public void stop() throws InterruptedException
	{
		if(this.isAlive())
		{
			this.thread.setContinue(false);
			this.thread.stop();
		}
	}

	public boolean isAlive()
	{
		return (this.thread != null && this.thread.isAlive());
	}

	public void send(RectF sourceRect, RectF retDisplayPixelRect, SparseArray<Touch> touches) throws IOException
	{
		// 10点分のタッチ情報を作成(未タッチは空データ)
		Touch[] ts = new Touch[NotificationMultiTouch.TOUCH_COUNT];
		// Slots are indexed by touch id, so touches keyed outside 0..TOUCH_COUNT-1 are left out,
		// and every missing slot gets an empty Touch with that id, giving each frame a fixed
		// length.
		for (short i = 0; i < ts.length; i++)
		{
			Touch touch = touches.get(i);
			if (touch != null)
			{
				ts[i] = touch;
			}
			else
			{
				ts[i] = Touch.getEmpty(i);
			}
		}
		// The timestamp is milliseconds since boot, which does not jump when the wall clock is
		// changed.
		long at = SystemClock.uptimeMillis();
		NotificationMultiTouch nmt = new NotificationMultiTouch(this.uuid, at, sourceRect, retDisplayPixelRect, ts);

		// 送信キューに追加
		sendDataQueue.add(nmt);
	}

    /**
     * WinKey を送信する。
     * @throws IOException
     */
    public void sendWinKey() throws IOException
    {
        long at = SystemClock.uptimeMillis();
        NotificationKeyboard nk = new NotificationKeyboard(this.uuid, at, KeyType.Windows, NotificationKeyboard.VK_LWIN, KeyStatus.Single);
        sendDataQueue.add(nk);
    }

	public void run()
	{
		boolean enableWriteBuffer = true;
		CallingCardPacket ccp = CallingCardPacket.fromParams(CallingCardPacket.Kind.Response, Communication.KOMADO_COMMUNICATIONS_VERSION_MAJOR, Communication.KOMADO_COMMUNICATIONS_VERSION_MINOR, uuid, this.myName);

		// 初回送信
		try
		{
			this.sender.send(ccp);
			enableWriteBuffer = true;
		}
		catch(IOException e)
		{
			enableWriteBuffer = false;
		}

		while (true)
		{
			if(!thread.isContinue())
				break;

			try
			{
				if (enableWriteBuffer)
				{
					// データ待ち
					// 一定時間内にデータが来なかった場合、応答パケットを送信
					Serializable data = sendDataQueue.poll(1000, TimeUnit.MILLISECONDS);
					if(data != null)
					{
						try
						{
							this.sender.send(data);
                            enableWriteBuffer = true;
						}
						catch (IOException e)
						{
							// The item whose send failed is not requeued, and the next pass only
							// re-arms sending before polling again.
							enableWriteBuffer = false;
						}
					}
					else
					{
						try
						{
							this.sender.send(ccp);
                            enableWriteBuffer = true;
						}
						catch (IOException e)
						{
							enableWriteBuffer = false;
						}
					}
				}
				else
				{
					// 送信失敗後は次の周回で送信を再開
                    enableWriteBuffer = true;
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
