/*
 * Builds the single-line text commands sent to the host. Each is a command word followed by
 * slash-separated KEY=value fields and ended by CRLF. makeBaseCommand supplies the shared prefix
 * of protocol version and UUID, and each public builder appends its own fields; for example,
 * makeHello with version 2.1 gives "HELLO/VER=2.1/UUID=<uuid>\r\n". The nested enums map codecs
 * and disconnect causes to numeric codes. Values that could contain the delimiter, namely the
 * device name and binary data, are encoded before they are appended.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class RequestMaker
{
	private static final String komadoTypeName = "Komado2";
	private static final String platformName = "Android";

	private final int versionCode;
	private final int majorVer;
	private final int minorVer;
	private final UUID uuid;
	private final String name;
	private final String productCode;

	public RequestMaker(String name, int versionCode, int majorVer, int minorVer, UUID uuid)
	{
		this.versionCode = versionCode;
		this.majorVer = majorVer;
		this.minorVer = minorVer;
		this.uuid = uuid;
		this.name = name;
		this.productCode = null;
	}

	public static enum Codec
	{
		/**
		 * 圧縮無し
		 */
		RAW(1),
		/**
		 * PNG
		 */
		PNG(2),
		/**
		 * JPG
		 */
		JPG(3),
		/**
		 * 16ビット RGB 圧縮無し
		 */
		RGB565(4);

		private long value;

		private Codec(long value)
		{
			this.value = value;
		}

		public long getValue()
		{
			return this.value;
		}

		/**
		 * Looks up by numeric code and returns null for an unknown code, unlike
		 * CauseDisconnect.valueOf, which falls back to OTHER.
		 */
		public static Codec valueOf(long v)
		{
			for (Codec c : Codec.values())
			{
				if (c.getValue() == v)
					return c;
			}
			return null;
		}
	}

	public enum CauseDisconnect
	{
		/**
		 * その他
		 */
		OTHER(0L),
		/**
		 * ユーザーによる切断
		 */
		USER(1L),
		/**
		 * 試用期間終了
		 */
		TRIAL_TIMEOUT(2L),
		/**
		 * 一時停止
		 */
		PAUSE(3L),
		/**
		 * エラー
		 */
		ERROR(4L);

		private long value;

		private CauseDisconnect(long value)
		{
			this.value = value;
		}

		public long getValue()
		{
			return this.value;
		}

		public static CauseDisconnect valueOf(long v)
		{
			for (CauseDisconnect c : CauseDisconnect.values())
			{
				if (c.getValue() == v)
					return c;
			}
			// Unknown codes map to OTHER instead of null, so callers always get a cause.
			return CauseDisconnect.OTHER;
		}
	}

	private static StringBuilder appendKeyCode(StringBuilder sb, byte[] primaryKeyCode)
	{
		if (primaryKeyCode == null)
		{
			return sb;
		}

		sb.append("/KEY=");
		for (byte b : primaryKeyCode)
		{
			// %02x prints a byte as two lowercase hex digits, treating it as unsigned, so {0x01,
			// (byte)0xAB} becomes "/KEY=01ab"; a null key adds no KEY field at all.
			sb.append(String.format("%02x", b));
		}

		return sb;
	}

	public String makeGetCommand(Codec codec, Rect viewRect, boolean isIncludingCursor, Rect rect, boolean isTrancedEntireScreen, int requestId,
			byte[] primaryKeyCode)
	{
		StringBuilder sb = new StringBuilder(makeBaseCommand("GET"));
		// toString() sends the enum constant name, such as "JPG", not the numeric value from
		// getValue().
		sb.append("/CODEC=").append(codec.toString());
		// /RECT= carries viewRect and /VIEW= below carries rect, in that order.
		sb.append("/RECT=").append(viewRect.left).append(',').append(viewRect.top).append(',').append(viewRect.right)
				.append(',').append(viewRect.bottom);
		sb.append("/VIEW=").append(rect.left).append(',').append(rect.top).append(',').append(rect.right).append(',')
				.append(rect.bottom);
		sb.append("/CURSOR=").append(isIncludingCursor);
		sb.append("/WHOLE=").append(isTrancedEntireScreen);
		appendKeyCode(sb, primaryKeyCode);
		sb.append("/REQUEST_ID=").append(requestId);
		sb.append("/DEVICE_NAME=");
		try
		{
			// URL-encoding keeps spaces and slashes in the name from breaking the field layout, so
			// "My Tab/2" becomes "My+Tab%2F2". UTF-8 is required on every Java platform, so the
			// fallback name is not expected to be used.
			sb.append(URLEncoder.encode(this.name, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			sb.append("android");
		}
		sb.append("/PLATFORM_NAME=").append(platformName);
		sb.append("/PLATFORM_VER=").append(Build.VERSION.SDK_INT);
		sb.append("/KOMADO_TYPE=").append(komadoTypeName);
		sb.append("/KOMADO_VER=").append(this.versionCode);
		sb.append("/SPLIT_IMG=").append("true"); // 常にtrue
		sb.append("/CURSOR_TCP=").append(true); // 常にtrue
		sb.append("\r\n");

		return sb.toString();
	}

	/**
	 * 1回目送信用 全画面、viewRectサイズ
	 * 
	 * @param codec
	 * @param isIncludingCursor
	 * @param viewRect
	 * @param requestId
	 * @param primaryKeyCode
	 * @return
	 */
	public String makeGetFirstCommand(Codec codec, boolean isIncludingCursor, Rect viewRect, int requestId, byte[] primaryKeyCode)
	{
		// Unlike makeGetCommand, this omits /RECT= and adds /IMAGE=false, /REQUEST_NAME=true and
		// /TOUCH_INFO=true, always asking for the whole screen.
		StringBuilder sb = new StringBuilder(makeBaseCommand("GET"));
		sb.append("/CODEC=").append(codec.toString());
		sb.append("/VIEW=").append(viewRect.left).append(',').append(viewRect.top).append(',').append(viewRect.right)
				.append(',').append(viewRect.bottom);
		sb.append("/CURSOR=").append(isIncludingCursor);
		sb.append("/IMAGE=").append("false");
		sb.append("/WHOLE=").append(true);
		appendKeyCode(sb, primaryKeyCode);
		sb.append("/REQUEST_ID=").append(requestId);
		sb.append("/REQUEST_NAME=").append(true);
		sb.append("/DEVICE_NAME=");
		try
		{
			sb.append(URLEncoder.encode(this.name, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			sb.append("android");
		}
		sb.append("/PLATFORM_NAME=").append(platformName);
		sb.append("/PLATFORM_VER=").append(Build.VERSION.SDK_INT);
		sb.append("/KOMADO_TYPE=").append(komadoTypeName);
		sb.append("/KOMADO_VER=").append(this.versionCode);
		sb.append("/TOUCH_INFO=").append(true);
		sb.append("/SPLIT_IMG=").append("true"); // 常にtrue
		sb.append("/CURSOR_TCP=").append(true); // 常にtrue
		sb.append("\r\n");

		return sb.toString();
	}

	public String makeNotifyDisconnect(CauseDisconnect cause)
	{
		StringBuilder sb = new StringBuilder(makeBaseCommand("DISCONNECT"));
		// The numeric code is sent; for example, PAUSE gives "/CAUSE=3".
		sb.append("/CAUSE=").append(cause.getValue());
		sb.append("\r\n");

		return sb.toString();
	}

	public String makeDataPacket(String type, byte[] data)
	{
		StringBuilder sb = new StringBuilder(makeBaseCommand("PACKET"));
		// URL_SAFE uses '-' and '_' instead of '+' and '/', so the payload cannot introduce a
		// field separator. NO_WRAP keeps it on one line ahead of the CRLF terminator.
		String b64 = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);

		sb.append("/TYPE=").append(type);
		sb.append("/DATA=").append(b64);
		sb.append("\r\n");

		return sb.toString();
	}

	public String makeHello()
	{
		StringBuilder sb = new StringBuilder(makeBaseCommand("HELLO"));
		sb.append("\r\n");
		return sb.toString();
	}

	private String makeBaseCommand(String command)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(command);
		sb.append("/VER=").append(majorVer).append('.').append(minorVer);
		sb.append("/UUID=").append(uuid.toString());
		if (productCode != null)
		{
			sb.append("/PRODUCT_CODE=").append(productCode);
		}
		return sb.toString();
	}
}
