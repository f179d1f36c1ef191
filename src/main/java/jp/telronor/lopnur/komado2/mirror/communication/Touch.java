/*
 * A single touch point serialized as 20 bytes: a short id, a short status code, then x, y, width
 * and height as floats. Deserializer reads the same fields in the same order, and getEmpty makes
 * the all-zero placeholder with status None for an unused slot.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

/**
 * タッチデータ
 *
 */
public class Touch implements Serializable
{
	/**
	 * タッチ状態
	 */
	public static final short NOT_TOUCH = 0;
	/**
	 * タッチ状態
	 */
	public static final short TOUCH = 1;
	/**
	 * サイズ
	 */
	public static final int SIZE = 2 + 2 + 16;

	public static enum Status
	{
		None(0),
		Down(1),
		Move(2),
		Up(3),
		;
		
		private final int value;
		private Status(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return value;
		}
		public static Status valueOf(int value)
		{
			for(Status s : Status.values())
			{
				if(s.getValue() == value)
				{
					return s;
				}
			}

			// Any code other than 0 to 3 throws, so a corrupt status field makes Deserializer fail
			// instead of producing a touch.
			throw new IllegalArgumentException();
		}
	};

	private final short id;
	private final Status status;
	private final float x;
	private final float y;
	private final float width;
	private final float height;

	/**
	 * コンストラクタ
	 * 
	 * @param id タッチID
	 * @param status タッチ状態
	 * @param x
	 * @param y
	 */
	public Touch(short id, Status status, float x, float y, float width, float height)
	{
		this.id = id;
		this.status = status;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public short getId()
	{
		return id;
	}
	public Status getStatus()
	{
		return status;
	}
	public float getX()
	{
		return x;
	}
	public float getY()
	{
		return y;
	}
	public float getWidth()
	{
		return width;
	}
	public float getHeight()
	{
		return height;
	}
	
	@Override
	public void Serialize(ByteBuffer buffer)
	{
		buffer.putShort(this.getId());
		// The status goes out as its numeric value narrowed to a short; for example, Move is
		// written as 2.
		buffer.putShort((short) this.getStatus().getValue());
		buffer.putFloat(this.getX());
		buffer.putFloat(this.getY());
		buffer.putFloat(this.getWidth());
		buffer.putFloat(this.getHeight());
	}

	@Override
	public String getTypeString()
	{
		// Four characters, as the Serializable contract requires.
		return "tuch";
	}

	/**
	 * 
	 * @param buffer
	 * @return
	 */
	public static Touch Deserializer(ByteBuffer buffer)
	{
		short id = buffer.getShort();
		// The short from getShort() widens to int for the valueOf(int) overload, so the code is
		// matched against the enum values directly.
		Status status = Status.valueOf(buffer.getShort());
		float x = buffer.getFloat();
		float y = buffer.getFloat();
		float width = buffer.getFloat();
		float height = buffer.getFloat();
		
		return new Touch(id, status, x, y, width, height);
	}

	public static Touch getEmpty(short id)
	{
		return new Touch(id, Status.None, 0f, 0f, 0f, 0f);
	}
	
	@Override
	public int getSize()
	{
		return SIZE;
	}
}
