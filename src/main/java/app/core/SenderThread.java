package app.core;

final class SenderThread extends Thread
{
    private HttpCommunicator queue;
    volatile boolean cancelled;
    
    SenderThread(final HttpCommunicator queue) {
        super();
        this.queue = queue;
        cancelled = false;
    }
    
    /**
     * Requests are removed under the lock, so two senders never take the same one.
     */
    public final void run() {
    poll:
        while (this.queue.running) {
            HttpRequest request;
            synchronized (this.queue.lock) {
                // running is rechecked after every wake-up, so a notify during shutdown ends this
                // thread.
                while (this.queue.queue.size() == 0) {
                    try {
                        this.queue.lock.wait();
                    }
                    catch (InterruptedException ex) {}
                    if (!this.queue.running) {
                        return;
                    }
                }
                request = (HttpRequest)this.queue.queue.firstElement();
                // a normal-priority thread leaves such requests to the other sender
                if (this.getPriority() == 5 && request.retries == 1) {
                    try {
                        this.queue.lock.wait(400L);
                    }
                    catch (InterruptedException ex2) {}
                    continue poll;
                }
                // priorityCount counts only fresh requests (retries 5) still waiting in the queue.
                if (request.retries == 5) {
                    --this.queue.priorityCount;
                }
                this.queue.queue.removeElement(request);
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex4) {}
            // Reset before each send so the flag reflects only this request.
            cancelled = false;
            HttpCommunicator.execute(this.queue, request, this, false);
            new StringBuffer("==== finish send the message, if bCancel = ").append(cancelled).toString();
        }
    }
}
