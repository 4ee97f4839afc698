package zenmeza.qpos.PosAudio.channel;

final class ThreadTask
implements Runnable {
    final AudioTransport owner;

    private ThreadTask(final AudioTransport owner) {
        super();
        this.owner = owner;
    }

    ThreadTask(final AudioTransport audioTransport, final byte b) {
        this(audioTransport);
    }

    /**
     * Polls the device for the pending reply until one is taken, a poll fails, or stopWorker
     * replaces this worker.
     */
    @Override
    public final void run() {
        final Thread self = Thread.currentThread();
        while (this.owner.isWorker(self) && !this.owner.fetchPending()) {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException ex) {
                break;
            }
        }
    }
}
