package jp.telronor.lopnur.komado2.mirror.communication;

import java.util.List;

/**
 * 送信側(Host)を探索
 */
public interface SenderSeeker
{
	/**
	 * 探索を自主的に終了
	 */
	void cancel();

	/**
	 * 探索と通知を開始
	 * 
	 * @param listener
	 */
	void seek(SenderSeekerCallback listener);

	/**
	 * 探索結果をクリア
	 */
	void clear();

	/**
	 * 見つかったホスト一覧
	 * 
	 * @return
	 */
	List<HostInformation> getHosts();
}
