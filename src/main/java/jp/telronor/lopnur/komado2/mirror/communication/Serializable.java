/*
 * Contract for packet payloads: write themselves into a ByteBuffer, name a four-character type,
 * and report their data size.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

public interface Serializable
{
	/**
	 * データをバイトバッファに変換する。
	 * 
	 * @param buffer
	 *            書き込み先バッファ
	 */
	void Serialize(ByteBuffer buffer);

	/**
	 * データの型の文字列を返す。(4文字のみ、大文字・小文字を区別する)
	 */
	String getTypeString();

	/**
	 * ContainPacketのデータ部のサイズを返す。
	 */
	int getSize();
}
