/*
 * Single notification a SenderSeeker sends, passing itself, so the listener can re-read
 * getHosts().
 */
package jp.telronor.lopnur.komado2.mirror.communication;

public interface SenderSeekerCallback
{
	void onUpdate(SenderSeeker seeker);
}
