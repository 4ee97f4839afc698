/*
 * Drives one device SDK chosen at runtime by class name. The constructor looks up the SDK,
 * driver-config and mobile-config classes named in a MobileConfig, then fills an instance of the
 * mobile-config class with that config's values. The other methods reach the SDK by calling a
 * named method through ReflectUtils, passing the Class object and no instance. The exception is
 * configure, which calls the driver class's doConfig instead. transCommand and configure both set
 * the SDK timeout back to 3000 when they finish, so a timeout set for them does not outlast the
 * call.
 */
package com.cylalix.audio.agent;

import android.util.Log;

import com.cylalix.audio.core.model.MobileConfig;
import com.cylalix.audio.core.util.FieldCopier;
import com.cylalix.audio.core.util.ReflectUtils;

public final class AudioAgent
{
    /**
     * If a lookup throws, the exception is printed and the remaining fields stay null. The agent
     * is still handed back to the caller, so its later calls run against a null class.
     */
    public AudioAgent(MobileConfig configuration)
    {
        try {
            driverClass         = Class.forName(configuration.getConfigClass());//获取config类配置信息
            sdkClass            = Class.forName(configuration.getTargetClass());//获取SDK方法类
            mobileConfigClass   = Class.forName(configuration.getMobileConfigClass());//手机配置类配置信息
            mobileConfig        = Class.forName(configuration.getMobileConfigClass()).newInstance();
            // Gives configure() an object of the SDK's own config type that carries the shared
            // MobileConfig's values.
            FieldCopier.copyFields(mobileConfig, configuration);
            // Only a setup that succeeds reaches this line, which holds the caller for 100 ms; an
            // interrupt is caught and printed.
            Thread.sleep(100L);
        } catch(ClassNotFoundException classNotFoundException){
            classNotFoundException.printStackTrace();
        } catch(InstantiationException instantiationException){
            instantiationException.printStackTrace();
        } catch(IllegalAccessException illegalAccessException){
            illegalAccessException.printStackTrace();
        } catch(InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    /**
     * The long timeout is narrowed to int, so values above Integer.MAX_VALUE wrap. With l = 300,
     * the SDK timeout becomes 300, the command runs, and the finally block sets it back to 3000
     * whether the call returned or threw. Any exception gives -3, including a null result that
     * fails to unbox. The method is synchronized so that two threads' set-and-restore pairs on one
     * agent cannot interleave.
     */
    public final synchronized int transCommand(byte[] command, int i, byte[] response, long l){
        Log.d("AudioAgent", "call transCommand");
        int j = (int)l;
        try{
            setTimeout(j);
            // The explicit (byte[], int, byte[]) types let the lookup match a primitive int
            // parameter even though the argument is boxed.
            return (Integer) ReflectUtils.invokeMethod("transCommand", sdkClass, new Object[] { command, Integer.valueOf(i), response }, new Class[] { byte[].class, Integer.TYPE, byte[].class });
        } catch(Exception exception){
            exception.printStackTrace();
        } finally {
            setTimeout(0xbb8);
        }
        return -3;
    }

    public final void initSdk(){
        Log.d("AudioAgent", "call initDovilaSDK");
        ReflectUtils.invokeMethod("initDovilaSDK", sdkClass, new Object[0]);
    }

    public final void setTimeout(int i){
        ReflectUtils.invokeMethod("setTimeout", sdkClass, new Object[] { Integer.valueOf(i) }, new Class[] { Integer.TYPE });
    }

    /**
     * Like disableAmpDecode, and unlike the other setters, this catches and prints failures
     * itself, so cancel() carries on past it.
     */
    public final void setMaxAmpDecodeTime(long l)
    {
        try {
            ReflectUtils.invokeMethod("setMaxAmpDecodeTime", sdkClass, new Object[] { Long.valueOf(l) }, new Class[] { Long.TYPE });
        } catch(Exception exception)     {
            exception.printStackTrace();
        }
    }

    public final void setAutoCheck(boolean flag){
        ReflectUtils.invokeMethod("setAutoCheck", sdkClass, new Object[] { Boolean.valueOf(flag) }, new Class[] { Boolean.TYPE });
    }

    public final void changeBaudrate(int i){
        ReflectUtils.invokeMethod("changeBaudrate", sdkClass, new Object[] { Integer.valueOf(i) }, new Class[] { Integer.TYPE });
    }

    public final void setCmdPrefix(boolean flag){
        ReflectUtils.invokeMethod("setCmdPrefix", sdkClass, new Object[] { Boolean.valueOf(flag) }, new Class[] { Boolean.TYPE });
    }

    /**
     * Hands the copied config to driverClass.doConfig, with mobileConfigClass as the declared
     * parameter type. The result is read as an int through its string form, so an Integer 1 or the
     * string "1" gives true. Any other number, a null result, or a non-numeric value (whose
     * NumberFormatException is caught) gives false. The finally block restores the 3000 timeout
     * even on the early return.
     */
    public final boolean configure()
    {
        boolean flag        = false;
        Object obj          = mobileConfig;
        Class[] parameterTypes = new Class[] { mobileConfigClass };
        try{
            obj = ReflectUtils.invokeMethod("doConfig", driverClass, new Object[] { obj }, parameterTypes);
            if(obj!=null) {
                int i = Integer.valueOf(String.valueOf(obj)).intValue();
                if(i == 1) {
                    flag = true;
                    Log.d("AudioAgent", "参数配置成功");
                    Log.d("AudioAgent", "参数:" + mobileConfig.toString());
                        return flag;
                }
            }
            Log.d("AudioAgent", "参数配置失败");
        }
        catch(Exception exception){
            exception.printStackTrace();
        }
        finally{
            setTimeout(0xbb8);
        }
        return flag;
    }

    public final void setPlayDelay(int i){
        ReflectUtils.invokeMethod("setPlayDelay", sdkClass, new Object[] { Integer.valueOf(i) }, new Class[] { Integer.TYPE });
    }

    /**
     * Always returns true; the work is done by uninitAudio.
     */
    public final boolean release(){
        Log.d("AudioAgent", "call initDovilaSDK");
        uninitAudio();
        boolean flag    = true;
        return flag;
    }

    /**
     * These wrappers use different names from the SDK methods: initAudio calls resetDevice and
     * uninitAudio calls release. cancel() pairs them to restart audio.
     */
    public final void initAudio(){
        ReflectUtils.invokeMethod("resetDevice", sdkClass, new Object[0]);
    }

    public final void changeSampleRate(int i){
        ReflectUtils.invokeMethod("changeSampleRate", sdkClass, new Object[] { Integer.valueOf(i) }, new Class[] { Integer.TYPE });
    }

    public final void uninitAudio(){
        ReflectUtils.invokeMethod("release", sdkClass, new Object[0]);
    }

    public final void setPreLength(int i){
        ReflectUtils.invokeMethod("setPreLength", sdkClass, new Object[] { Integer.valueOf(i) }, new Class[] { Integer.TYPE });
    }

    public final void setDefaultEndLength(){
        ReflectUtils.invokeMethod("setEndLength", sdkClass, new Object[] { Integer.valueOf(100) }, new Class[] { Integer.TYPE });
    }

    public final void setMinAvailableAmplitude(int i){
        ReflectUtils.invokeMethod("setMinAvailableAmplitude", sdkClass, new Object[] { Integer.valueOf(i) }, new Class[] { Integer.TYPE });
    }

    public final void disableAmpDecode(){
        try{
            ReflectUtils.invokeMethod("setEnableAmpDecode", sdkClass, new Object[] { Boolean.valueOf(false) }, new Class[] { Boolean.TYPE });
        }
        catch(Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Restores pre length 100, end length 100 and minimum amplitude 3000; AudioManager2.disconnect
     * calls this before releasing the SDK.
     */
    public final void applyDefaults(){
        setPreLength(100);
        setDefaultEndLength();
        setMinAvailableAmplitude(3000);
    }

    /**
     * Only the constructor writes these four fields, and they stay null if its lookups fail.
     */
    private Class driverClass       = null;
    private Class sdkClass          = null;
    private Class mobileConfigClass = null;
    private Object mobileConfig     = null;
}
