/*
 * Forwards audio to a class picked at run time, by reflection. createSession calls that class's
 * static createInstance(int, int). sendSamples smooths a buffer in place, gets an object from the
 * static getInstance, and passes the buffer to its appendDate(short[]). Both do nothing while
 * implClass is null, and reflection failures are printed rather than thrown.
 */
package com.cylalix.audio.driver.core.bridge;

import com.cylalix.audio.driver.core.util.DataUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * 通过反射调用实现类的静态方法
 */
public final class ReflectionBridge {

	private static ProxyMarker marker = null;

	/**
	 * Must be set before createSession or sendSamples do anything; it is a raw Class, so the
	 * methods are looked up by name on each call.
	 */
	public static Class implClass = null;

	public static int status = -1;

	private static synchronized Object fetchInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// For a static method, invoke ignores its first argument, so passing implClass there has
		// no effect.
		return implClass.getDeclaredMethod("getInstance").invoke(implClass);
	}

	public static synchronized Object createSession(int sample, int channel) {
		Object session = null;
		if (implClass != null) {

			try {
				session = implClass.getDeclaredMethod("createInstance", new Class[] { int.class, int.class })
						.invoke(implClass, new Object[] { sample, channel });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null when implClass is unset or the reflective call failed.
		return session;
	}

	public static void sendSamples(short[] buff) {
		if (implClass != null) {
			try {
				// 先对相邻采样做平滑处理
				DataUtils.smooth(buff, buff.length);
				Object session = fetchInstance();
				implClass.getDeclaredMethod("appendDate", short[].class).invoke(session, new Object[] { buff });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
