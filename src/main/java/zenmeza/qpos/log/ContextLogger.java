package zenmeza.qpos.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 收发数据的日志：打开时按行追加到应用私有目录下的qpos_log.txt（带时间），
 * 由PosController.setDebugMode开关，缺省关闭；没有上下文时不写。
 */
public final class ContextLogger {
	private static final String FILE_NAME = "qpos_log.txt";
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		ContextLogger.enabled = enabled;
	}

	public static void log(Context context, String message) {
		if (!enabled || context == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized (ContextLogger.class) {
			Writer writer = null;
			try {
				File file = new File(context.getFilesDir(), FILE_NAME);
				writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				writer.write(time + " " + message + "\n");
			} catch (Exception e) {
				Logger.log("日志写入失败：" + e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
