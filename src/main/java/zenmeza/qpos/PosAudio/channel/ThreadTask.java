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

    @Override
    public final void run() {
    }
}
