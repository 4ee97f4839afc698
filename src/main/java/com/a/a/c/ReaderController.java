package com.a.a.c;

import com.lormeza.core.db.CardConfig;
import com.lormeza.util.Logger;

public class ReaderController {

	// 读卡器服务
	PacketSource reader = null;

	// 数据通道
	DataChannel owner = null;
	
	// log日志
	static Logger log = Logger.getLogger(ReaderController.class);

	/**
	 * 构造方法
	 * 
	 * @param listener
	 * @param buffer
	 * @param owner
	 */
	public ReaderController(FskCodeParams listener, ByteQueue buffer,
			DataChannel owner,Boolean flag,CardConfig settings) {
		// Building the reader also disables owner.
		this.owner = owner;
		// 创建读取service
		reader = new PacketReader(listener, buffer, owner,flag,settings);
	}
	
	/**
	 * 开始读取数据
	 */
	public final void startReading() {
		// Blocks the calling thread until stop() is called.
		reader.readLoop();
	}

	/**
	 * 设置编解码参数
	 * 
	 * @param listener
	 */
	public final void setListener(FskCodeParams listener) {
		reader.setListener(listener);
	}

	/**
	 * 停止
	 */
	public final void stop() {
		reader.stop();
	}
}
