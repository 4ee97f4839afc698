package zenmeza.qpos.packet;

import android.os.Looper;

//控制器在没有Looper的线程上创建时，由本线程提供Looper和消息处理器
final class WorkerThread extends Thread {
	final PosController controller;
	private Looper looper;

	WorkerThread(PosController controller) {
		super("qpos worker");
		this.controller = controller;
	}

	/**
	 * 启动线程，并等到处理器建好再返回，这样构造器之后发出的事件不会丢失
	 */
	@Override
	public synchronized void start() {
		super.start();
		while (controller.handler == null && isAlive()) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (this) {
			looper = Looper.myLooper();
			controller.handler = new ControllerHandler(controller);
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * 控制器释放时调用：结束消息循环，线程随之退出
	 */
	@Override
	public void interrupt() {
		synchronized (this) {
			if (looper != null) {
				looper.quit();
			}
		}
		super.interrupt();
	}
}
