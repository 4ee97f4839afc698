package zenmeza.qpos.packet;

import android.os.Handler;
import android.os.Message;

//控制器消息处理器：把通道事件交给控制器分发给监听器
final class ControllerHandler extends Handler {
	final PosController controller;

	/**
	 * 绑定到创建线程的Looper：主线程或WorkerThread
	 */
	ControllerHandler(PosController controller) {
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message message) {
		PosController.dispatchMessage(controller, message);
	}
}
