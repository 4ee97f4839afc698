package zenmeza.qpos.packet;

/**
 * 通道向控制器回报事件的接口：what为事件码（3073状态、3074/3075收发数据、3076耳机、3077名称、
 * 3078发现设备、3079/3080耗时），obj为事件数据。
 */
public interface ResponseListener {
	void sendMessage(int what, Object obj);
}
