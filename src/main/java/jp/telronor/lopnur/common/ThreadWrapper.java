/*
 * Runs a Runnable on a new Thread each time start is called. It exposes a synchronized continue
 * flag that the Runnable can poll to end its loop, as TcpClientAdapterImpl does. start sets the
 * flag and launches the thread with the stored uncaught-exception handler. stop clears the flag,
 * interrupts the thread and joins it for a limited time. The handler must be set before start,
 * because it is attached only when a thread is created.
 */
package jp.telronor.lopnur.common;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * スレッドラッパー
 */
public class ThreadWrapper implements Runnable {

    private final Runnable runnable;
    private Thread thread;
    private boolean continueFlag = false;
    private UncaughtExceptionHandler uncaughtExceptionHandler = null;

    /**
     * コンストラクタ
     * @param runnable 処理対象のRunnable
     */
    public ThreadWrapper(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * スレッドの動作状態を取得する
     * @return スレッドが実行される場合、{@code true}を返す。それ以外、{@code false}
     */
    public synchronized boolean isContinue() {
        return continueFlag;
    }

    /**
     * スレッド動作状態を設定する
     * @param flag スレッド動作状態に設定する値。スレッドを実行する場合、{@code true}を、実行しない場合、{@code false}を設定する
     */
    public synchronized void setContinue(boolean flag) {
        continueFlag = flag;
    }

    /**
     * スレッドを走行させる。スレッドが既に走行している場合、効果はない
     */
    public void start() {
        // A running thread is left alone; a finished one is replaced by a new Thread, because a
        // Thread object cannot be started twice.
        if (isAlive()) return;

        synchronized (this) {
            continueFlag = true;
            thread = new Thread(this);
            thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            thread.start();
        }
    }

    /**
     * スレッドを停止させる。
     * 既存スレッドに割り込みをかけた後、スレッドの停止を待つ。
     * スレッドが既に停止している場合、効果はない。
     * @throws InterruptedException 待機中に割り込まれた場合
     */
    public void stop() throws InterruptedException {
        if (!isAlive()) return;

        synchronized (this) {
            continueFlag = false;
        }

        // Interrupting first wakes a thread blocked in an interruptible call, such as
        // Selector.select; after at most 200 ms the method returns even if the thread is still
        // alive.
        thread.interrupt();
        thread.join(200); // 200ミリ秒スレッドの停止を待つ
    }

    /**
     * スレッドを停止させる。
     * 引数に設定された値の分、スレッドの停止を待ち、
     * その後、既存スレッドに割り込みをかける。
     * スレッドが既に停止している場合、効果はない。
     */
    public void stop(int timeoutMillis) throws InterruptedException {
        if (!isAlive()) return;

        synchronized (this) {
            continueFlag = false;
        }

        // This variant lets the thread end on its own for up to timeoutMillis after the flag is
        // cleared, and only then interrupts it; a value of 0 waits without limit, as
        // Thread.join(0) does.
        thread.join(timeoutMillis);
        thread.interrupt();
    }

    /**
     * 実行状態を調べる
     * @return スレッドが存在する、もしくは処理中の場合、{@code true}を返す
     */
    
    public synchronized boolean isAlive() {
        // Returns false before the first start and after the thread has ended.
        return thread == null ? false : thread.isAlive();
    }

    /**
     * 未処理例外ハンドラを設定する
     * @param handler ハンドラ
     */
    public synchronized void setUncaughtExceptionHandler(UncaughtExceptionHandler handler) {
        this.uncaughtExceptionHandler = handler;
    }

    /* (非 Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Runs on the new thread, so an exception thrown here goes to the handler that was
        // attached at start.
        runnable.run();
    }
}
