package com.cylalix.audio.core.util;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

/** 
 * @ClassName: FieldCopier 
 * @Description: 属性复制
 */
public final class FieldCopier {

	/**
	 * Copies each non-null declared field of orig into the declared field of dest with the same
	 * name and type. Null source values leave dest unchanged, and inherited fields are not
	 * visited. An exception stops the copy part-way, and fields already copied stay set.
	 */
	public static void copyFields(Object dest, Object orig) {
		if (orig == null) {
			Log.d("tag", "  error: copy property error: orig is null");
			return;
		}
		if (dest == null) {
			Log.d("tag", "  error: copy property error: dest is null");
			return;
		}
		try {
			Field[] fields = orig.getClass().getDeclaredFields(); //源对象所有字段
			Field[] classFields = dest.getClass().getDeclaredFields(); //目标对象所有字段
			AccessibleObject.setAccessible(classFields, true);
			AccessibleObject.setAccessible(fields, true);
			for (int i = 0; i < fields.length; i++) {//遍历源对象所有字段
				String fieldName = fields[i].getName(); //字段名
				String fieldType = fields[i].getType().getName(); //字段类型
				for (int j = 0; j < classFields.length; j++) { //遍历目标对象所有字段
					String typeTemp = classFields[j].getType().getName(); //字段类型
					String nameTemp = classFields[j].getName(); //字段名
					if (fieldName.equals(nameTemp) && fieldType.equals(typeTemp)) { //字段名和类型相同
						Object value = fields[i].get(orig);
						if (value != null) { //如果源字段不为空,赋值给目标字段
							classFields[j].set(dest, value);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d("tag", "  error: copy property error: " + e.toString());
		}
	}
	
}
