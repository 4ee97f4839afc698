/*
 * Forwards channel callbacks to the controller: each call becomes an Android Message (what = code,
 * obj = payload) posted to controller.handler while holding PosController.lock.
 */
package zenmeza.qpos.packet;

import android.os.Message;

//消息发送者
final class MessageSender implements ResponseListener{
	final PosController controller;

	MessageSender(PosController controller) {
		this.controller = controller;
	}

	@Override
	public final void sendMessage(int i, Object obj) {
		synchronized (PosController.lock) {
			Message message = Message.obtain();
			message.what = i;
			message.obj = obj;
			controller.handler.sendMessage(message);
		}
	}
}
