/*
 * Holds one request to resend the missing parts of an image container. The request names the
 * container by a 4-byte type and an ID, and gives the count of missing sequence IDs. It is written
 * as 12 bytes: the type followed by the two values as 4-byte ints.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

public class RetransmissionRequest
{
	/**
	 * ヘッダー部分サイズ
	 */
	public static final int HEADER_SIZE = 16;

	/**
	 * 欠損している画像のコンテナのtype
	 */
	private byte[] containerDataType;
	
	private long containerID;

	/**
	 * コンテナ内のシーケンスIDの欠損しているシーケンス数
	 */
	private long countOfSequenceID;

	/**
	 * コンストラクタ
	 * 
	 * @param containerDataType 欠損している画像のコンテナのtype
	 * @param containerID 欠損している画像のコンテナのID
	 * @param countOfSequenceID コンテナ内のシーケンスIDの欠損しているシーケンス数
	 */
	public RetransmissionRequest(byte[] containerDataType, long containerID, long countOfSequenceID)
	{
		this.containerDataType = new byte[4];
		// Exactly the first four bytes are copied: a longer array is cut short, and a shorter one
		// makes arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(containerDataType, 0, this.containerDataType, 0, this.containerDataType.length);
		this.containerID = containerID;
		this.countOfSequenceID = countOfSequenceID;
	}

	/**
	 * 欠損している画像のコンテナのtypeを取得。
	 * @return 欠損している画像のコンテナのtype
	 */
	public byte[] getContainerDataType()
	{
		return containerDataType;
	}

	/**
	 * 欠損している画像のコンテナのtypeをセットする。
	 * @param containerDataType 欠損している画像のコンテナのtype
	 */
	public void setContainerDataType(byte[] containerDataType)
	{
		// Stored as given, without the four-byte copy the constructor makes, so toByteBuffer
		// writes this array at its full length.
		this.containerDataType = containerDataType;
	}

	/**
	 * 欠損している画像のコンテナのIDを取得。
	 * @return 欠損している画像のコンテナのID
	 */
	public long getContainerID()
	{
		return containerID;
	}

	/**
	 * 欠損している画像のコンテナのIDをセットする。
	 * @param containerID 欠損している画像のコンテナのID
	 */
	public void setContainerID(long containerID)
	{
		this.containerID = containerID;
	}

	/**
	 * コンテナ内のシーケンスIDの欠損しているシーケンス数を取得。
	 * @return コンテナ内のシーケンスIDの欠損しているシーケンス数
	 */
	public long getCountOfSequenceID()
	{
		return countOfSequenceID;
	}

	/**
	 * コンテナ内のシーケンスIDの欠損しているシーケンス数をセット。
	 * @param countOfSequenceID コンテナ内のシーケンスIDの欠損しているシーケンス数
	 */
	public void setCountOfSequenceID(long countOfSequenceID)
	{
		this.countOfSequenceID = countOfSequenceID;
	}

	/**
	 * バイトバッファに書き込む。
	 * @param buffer 書き込み先バッファ
	 */
	public void toByteBuffer(ByteBuffer buffer)
	{
		// Written in the buffer's current byte order; with a four-byte type the buffer needs at
		// least 12 bytes remaining.
		buffer.put(this.containerDataType);
		buffer.putInt(Communication.longToUnsignedInt(containerID));
		buffer.putInt(Communication.longToUnsignedInt(countOfSequenceID));
	}
}
