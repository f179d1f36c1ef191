package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/*
Commandheaderよりも、FragmentsImageHeaderよりもあとにくるべきパケットで
一塊のバイト列みたいなものでありながら大変にすり切れやすいくそフォーマット

typedef struct FragmentImageHeader
{
	unsigned int left;			//	画像左座標
	unsigned int top;			//	画像上座標
	unsigned int right;			//	画像右座標
	unsigned int bottom;		//	画像下座標
	unsigned int realWidth;		//	実画像幅
	unsigned int realHeight;	//	実画像高さ
	unsigned int imageSize;		//	これ以後の画像のサイズ(バイト数)
}FragmentImageHeader;
 */
public class FragmentImageHeader {

	protected long left;
	protected long top;
	protected long right;
	protected long bottom;
	protected long realWidth;
	protected long realHeight;
	protected long imageSize;

	public long getRealWidth() {
		return realWidth;
	}

	public long getRealHeight() {
		return realHeight;
	}

	public long getImageSize() {
		return imageSize;
	}

	/**
	 * The int casts restore negative coordinates, since the unsigned read keeps the sender's bits.
	 */
	public Rect getRect() {
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}

	private FragmentImageHeader() {
	}

	/**
	 * Seven unsigned 32-bit values in struct order, 28 bytes. imageSize counts the image bytes
	 * that follow.
	 */
	public static FragmentImageHeader fromByteBuffer(ByteBuffer in) {
		FragmentImageHeader packet = new FragmentImageHeader();
		setupFromByteBuffer(packet, in);
		return packet;
	}

	/**
	 * Fills the given instance and returns it, so subclasses can reuse the same reading.
	 */
	protected static FragmentImageHeader setupFromByteBuffer(FragmentImageHeader packet, ByteBuffer in) {
		packet.left = Communication.unsignedIntToLong(in.getInt());
		packet.top = Communication.unsignedIntToLong(in.getInt());
		packet.right = Communication.unsignedIntToLong(in.getInt());
		packet.bottom = Communication.unsignedIntToLong(in.getInt());
		packet.realWidth = Communication.unsignedIntToLong(in.getInt());
		packet.realHeight = Communication.unsignedIntToLong(in.getInt());
		packet.imageSize = Communication.unsignedIntToLong(in.getInt());
		return packet;
	}

	public static int HEADER_SIZE = 7 * 4;
}
