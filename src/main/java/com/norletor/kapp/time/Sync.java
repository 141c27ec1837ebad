/*
 * Exposes the instance's own wait and notify calls; callers must hold its lock, as in
 * synchronized(sync), or IllegalMonitorStateException is thrown.
 */
package com.norletor.kapp.time;

//Wraps Object wait/notify calls on this instance
public class Sync {

    public Sync()
    {

    }

    public void signalAll() {
        notifyAll();
    }

    public void signal() {
        notify();
    }

    public void block() throws InterruptedException {
        wait();
    }

    public void block(long ms) throws InterruptedException {
        wait(ms);
    }

    public void block(long ms, int ns) throws InterruptedException {
        wait(ms, ns);
    }
}
