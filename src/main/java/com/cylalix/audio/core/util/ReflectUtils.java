/*
 * Calls a declared method by reflection and turns each caught reflective failure into a logged
 * null result. The target decides both the class searched and the receiver: a Class or a class
 * name gives a call with the Class object as receiver, any other object an instance call on its
 * runtime class.
 */
package com.cylalix.audio.core.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtils {
    private static String LOG_TAG = "ReflectUtils";

    /**
     * Invokes a declared method by name. The target may be a Class or a class
     * name (static call on that class) or an instance.
     */
    public static Object invokeMethod(String methodName, Object target, Object[] args, Class... paramTypes)
    {
        // A null target or empty name returns null at once; a null methodName throws here.
        if ((target == null) || (methodName.equals("")))
            return null;

        Class targetClass = null;
        Object receiver = null;

        try
        {
            if ((target instanceof Class))
            {
                targetClass = (Class)target;
                receiver = target;
            }
            else if ((target instanceof String))
            {
                targetClass = Class.forName((String)target);
                receiver = targetClass;
            }
            else
            {
                targetClass = target.getClass();
                receiver = target;
            }

            if ((targetClass == null) || (receiver == null))
                return null;

            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones, and setAccessible lets private methods be called.
            Method method = targetClass.getDeclaredMethod(methodName, paramTypes);
            if (method != null)
            {
                method.setAccessible(true);
                // The invoked method's own return value is passed back, so null also results when
                // it returns null or is void; exceptions it throws arrive wrapped in
                // InvocationTargetException and are logged below.
                return method.invoke(receiver, args);
            }
        }
        catch (ClassNotFoundException e)
        {
            Log.e(LOG_TAG, "class " + target + " not found!");
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            Log.e(LOG_TAG, "class " + targetClass.getName() + " has no method <" + methodName + ">("
                    + String.valueOf(paramTypes.getClass()) + ")");
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            Log.e(LOG_TAG, "class " + targetClass.getName() + " call method <" + methodName + ">("
                    + String.valueOf(paramTypes.getClass()) + ") cause IllegalAccessException");
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            if (targetClass != null)
            {
                Log.e(LOG_TAG, "class " + targetClass.getName() + " call method <" + methodName + ">("
                        + String.valueOf(paramTypes.getClass()) + ") cause IllegalArgumentException");
            }
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            Log.e(LOG_TAG, "class " + targetClass.getName() + " call method <" + methodName + ">("
                    + String.valueOf(paramTypes.getClass()) + ") cause InvocationTargetException");
            e.printStackTrace();
        }
        return null;
    }
}
