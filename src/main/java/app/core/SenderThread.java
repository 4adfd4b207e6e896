/*
 * Takes HttpRequests off the communicator's shared queue one at a time and hands each to
 * HttpCommunicator.execute. Reading the queue, removing from it and changing priorityCount all
 * happen while holding communicator.lock. The thread waits on that lock while the queue is empty
 * and stops once running is false.
 */
package app.core;

final class SenderThread extends Thread
{
    private HttpCommunicator communicator;
    volatile boolean cancelled;
    
    SenderThread(final HttpCommunicator communicator) {
        super();
        this.communicator = communicator;
        cancelled = false;
    }
    
    public final void run() {
    poll:
        while (this.communicator.running) {
            HttpRequest request;
            synchronized (this.communicator.lock) {
                while (this.communicator.queue.size() == 0) {
                    try {
                        this.communicator.lock.wait();
                    }
                    catch (InterruptedException ex) {}
                    // After each wake, running is checked, so a shutdown ends the thread instead
                    // of leaving it waiting again.
                    if (!this.communicator.running) {
                        return;
                    }
                }
                // The request is only peeked here and is removed below under the same lock, so two
                // senders cannot take the same request.
                request = (HttpRequest)this.communicator.queue.firstElement();
                // a normal-priority thread leaves such requests to the other sender
                if (this.getPriority() == Thread.NORM_PRIORITY && request.priority == 1) {
                    try {
                        this.communicator.lock.wait(400L);
                    }
                    catch (InterruptedException ex) {}
                    continue poll;
                }
                // priorityCount counts only requests of priority 5 still waiting in the queue.
                if (request.priority == 5) {
                    --this.communicator.priorityCount;
                }
                this.communicator.queue.removeElement(request);
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
            // Cleared before each request so that a cancel set earlier does not apply to this one.
            cancelled = false;
            HttpCommunicator.execute(this.communicator, request, this, false);
        }
    }
}
