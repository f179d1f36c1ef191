/*
 * Parses a fixed 76-byte header of nineteen unsigned 32-bit values, in the order of the C struct
 * above. The values are the request ID, the codec, four rectangles of left, top, right and bottom,
 * and a fragment count. Each value is widened by unsignedIntToLong and stored as a long, and the
 * Rect getters narrow it back to int. The protected constructor and setupFromByteBuffer let a
 * subclass fill these same fields on its own instance.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 Imageヘッダーに続くべき
 typedef struct
 {
	unsigned    requstID;				//	処理用ID
	unsigned    codec;					//	
	RECT        screenSize;				//	送り元のスクリーンサイズ
	RECT        transferRect;			//	転送領域
	RECT        originalRect;			//	
	RECT        viewRect;				//	受信端末のビューサイズ
	unsigned    fragmentCount;			//	画像データフラグメント数
 }FragmentsImageHeader;
 */
public class FragmentsImageHeader {
	protected long requstID;
	protected long codec;
	protected long screenLeft;
	protected long screenTop;
	protected long screenRight;
	protected long screenBottom;
	protected long transferLeft;
	protected long transferTop;
	protected long transferRight;
	protected long transferBottom;
	protected long originalLeft;
	protected long originalTop;
	protected long originalRight;
	protected long originalBottom;
	protected long viewLeft;
	protected long viewTop;
	protected long viewRight;
	protected long viewBottom;
	protected long fragmentCount;

	public long getRequstID() {
		return requstID;
	}

	public long getCodec() {
		return codec;
	}

	/**
	 * Each call makes a new Rect, and the casts restore signed values, so a stored 4294967291
	 * gives -5.
	 */
	public Rect getScreenRect() {
		return new Rect((int) screenLeft, (int) screenTop, (int) screenRight, (int) screenBottom);
	}

	public long getFragmentCount() {
		return fragmentCount;
	}

	public Rect getTransferRect() {
		return new Rect((int) transferLeft, (int) transferTop, (int) transferRight, (int) transferBottom);
	}

	public Rect getOriginalRect() {
		return new Rect((int) originalLeft, (int) originalTop, (int) originalRight, (int) originalBottom);
	}

	public Rect getViewRect() {
		return new Rect((int) viewLeft, (int) viewTop, (int) viewRight, (int) viewBottom);
	}

	protected FragmentsImageHeader() {
	}

	/**
	 * Creates an empty instance and fills it through setupFromByteBuffer, the same path a subclass
	 * uses.
	 */
	public static FragmentsImageHeader fromByteBuffer(ByteBuffer in) {
		FragmentsImageHeader packet = new FragmentsImageHeader();
		setupFromByteBuffer(packet, in);
		return packet;
	}

	/**
	 * Advances the buffer by exactly 76 bytes; with fewer left, getInt throws
	 * BufferUnderflowException partway, after the earlier fields are already set.
	 */
	protected static FragmentsImageHeader setupFromByteBuffer(FragmentsImageHeader packet, ByteBuffer in) {
		packet.requstID = Communication.unsignedIntToLong(in.getInt());
		packet.codec = Communication.unsignedIntToLong(in.getInt());
		packet.screenLeft = Communication.unsignedIntToLong(in.getInt());
		packet.screenTop = Communication.unsignedIntToLong(in.getInt());
		packet.screenRight = Communication.unsignedIntToLong(in.getInt());
		packet.screenBottom = Communication.unsignedIntToLong(in.getInt());
		packet.transferLeft = Communication.unsignedIntToLong(in.getInt());
		packet.transferTop = Communication.unsignedIntToLong(in.getInt());
		packet.transferRight = Communication.unsignedIntToLong(in.getInt());
		packet.transferBottom = Communication.unsignedIntToLong(in.getInt());
		packet.originalLeft = Communication.unsignedIntToLong(in.getInt());
		packet.originalTop = Communication.unsignedIntToLong(in.getInt());
		packet.originalRight = Communication.unsignedIntToLong(in.getInt());
		packet.originalBottom = Communication.unsignedIntToLong(in.getInt());
		packet.viewLeft = Communication.unsignedIntToLong(in.getInt());
		packet.viewTop = Communication.unsignedIntToLong(in.getInt());
		packet.viewRight = Communication.unsignedIntToLong(in.getInt());
		packet.viewBottom = Communication.unsignedIntToLong(in.getInt());
		packet.fragmentCount = Communication.unsignedIntToLong(in.getInt());
		return packet;
	}

	/**
	 * 2 + 4 * 4 + 1 = 19 values of 4 bytes each, 76 bytes.
	 */
	public static int HEADER_SIZE = 19 * 4;
}
