/*
 * Connects to a device through interchangeable audio SDK drivers and keeps the session in static
 * state shared by every instance. init must run first: it stores the Android Context and loads the
 * MobileConfig list from local storage, or else from the SDK's XML configs. connect, connectByPn
 * and doConnect find the device's product number, either given or read through DovilaSdkInterface
 * at baudrate codes 3 then 0. They match that number to a config and open an AudioAgent into
 * agent. transmit and cancel act on that agent; disconnect restores its defaults and clears it,
 * and updateConfigs replaces the list from downloaded XML.
 */
package com.cylalix.audio.agent;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.core.model.MobileConfig;
import com.cylalix.audio.core.util.AgentUtil;
import com.cylalix.audio.core.util.AudioUtils;
import com.cylalix.audio.core.util.ConfigStorage;
import com.cylalix.audio.core.util.ConfigXmlHandler;
import com.cylalix.audio.core.util.ConfigXmlParser;
import com.cylalix.audio.driver.sdk.DovilaSdkInterface;
import com.cylalix.core.api.Device;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AudioManager2 implements Device {


	private static String		 logTag                = "AudioManager";
    private static String        configFileName        = "config.xml";
    private static String        configKey             = "mobileConfigs";
    /**
     * The list is replaced by init, by connectByPn, and by updateConfigs after a successful parse.
     */
    protected static List		 configs               = null;
	/**
	 * The open session, null while disconnected; transmit and cancel check it before use.
	 */
	protected static AudioAgent  agent                 = null;
	/**
	 * Set by init; hasConfig and updateConfigs return false while it is null.
	 */
	protected static Context	 context               = null;
	/**
	 * Holds the other-driver agent that doConnect uninitialises before retrying tryConnect with
	 * the product number that agent read.
	 */
	private static AudioAgent	 pendingAgent 			= null;
	
	 /**
	  * An object saved under "mobileConfigs" wins and is returned as is. Otherwise the list is
	  * built from the SDK config files in three ConfigXmlParser steps and saved only if the config
	  * directory exists. Without that directory, every call rebuilds the list from the files. A
	  * stored object that is not a List fails the cast with ClassCastException.
	  */
	 private static List loadConfigs(Context context)
	    {
	        List mobileConfigs = null;
	        Object obj = ConfigStorage.loadObject(context, configKey);
	        if(obj != null)
	        {
	            mobileConfigs = (List)obj;
	            Log.d(logTag, "\u5DF2\u4ECE\u672C\u5730\u5E93\u8BFB\u53D6\u53C2\u6570\u914D\u7F6E\u5217\u8868");
	        } else
	        {
	            Log.d(logTag, "\u4ECEsdk\u914D\u7F6E\u6587\u4EF6\u52A0\u8F7D\u914D\u7F6E\u53C2\u6570\u5217\u8868");
	            List configInfos = ConfigXmlParser.loadSdkConfigs(context);
	            mobileConfigs = ConfigXmlParser.loadConfigInfos(context, configInfos);
	            ConfigXmlParser.toConfigEntries(configInfos, mobileConfigs);
	            if(ConfigStorage.hasConfigDir(context))
	                ConfigStorage.saveObject(context, mobileConfigs, configKey);
	        }
	        return mobileConfigs;
	    }

    /**
     * Each entry whose deviceType matches one of six codes, case-insensitively, is pointed at that
     * code's driver, config and mobile-config classes; other entries keep the values from the XML.
     * One default-SDK entry is then appended, so two parsed entries come back as three. Any
     * exception makes the whole result null, including one thrown by an entry with a null
     * deviceType.
     */
    private static List parseConfigs(InputStream is)
    {
        List configs = null;
        try
        {
            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            //禁止解析外部实体
            try
            {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(Exception ignored)
            {
                //解析器不支持时保持默认设置
            }
            ConfigXmlHandler configXmlHandler = new ConfigXmlHandler();
            xmlReader.setContentHandler(configXmlHandler);
            xmlReader.parse(new InputSource(is));
            configs = configXmlHandler.getConfigs();
            if(configs != null)
            {
                for(int i=0;i<configs.size();i++) {
                    MobileConfig mobileConfig = (MobileConfig) configs.get(i);
                    if (mobileConfig.deviceType.equalsIgnoreCase("D20063240")) {    //VI版本
                        mobileConfig.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
                        mobileConfig.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
                        mobileConfig.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
                    } else if (mobileConfig.deviceType.equalsIgnoreCase("A10071623")) {      //I版本
                        mobileConfig.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
                        mobileConfig.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
                        mobileConfig.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
                    } else if (mobileConfig.deviceType.equalsIgnoreCase("P20071220")) {      //II版本
                        mobileConfig.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
                        mobileConfig.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
                        mobileConfig.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
                    } else if (mobileConfig.deviceType.equalsIgnoreCase("A100071142")) {    //III版本
                        mobileConfig.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
                        mobileConfig.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
                        mobileConfig.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
                    } else if (mobileConfig.deviceType.equalsIgnoreCase("D60063314")) {     //IV版本
                        mobileConfig.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
                        mobileConfig.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
                        mobileConfig.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
                    } else if (mobileConfig.deviceType.equalsIgnoreCase("D100")) {     //D100版本
                        mobileConfig.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
                        mobileConfig.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
                        mobileConfig.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
                    }
                }
                // Appended after the loop, so the default-SDK entry always comes last and keeps
                // the class names set here.
                MobileConfig mobileconfig = new MobileConfig();
                mobileconfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                mobileconfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                mobileconfig.setDefaultSDK(true);
                mobileconfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                configs.add(mobileconfig);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            configs = null;
        }
        return configs;
    }
	
	/**
	 * Calls loadConfigs on every call, which may write storage, instead of reading configs.
	 * Returns true at the first case-insensitive deviceType match. A null entry ends the scan with
	 * false even when a later entry would match. An empty list, a null list or any exception also
	 * gives false.
	 */
	public static boolean hasConfig(String s) {
		boolean flag 			= false;
		try{
            if(context == null) {
                Log.d(logTag, "音频未初始化");
                return false;
            }
			List list 			= loadConfigs(context);
			if(list!=null && list.size()!=0) {
				for(int i=0;i<list.size();i++) {
					MobileConfig mobileConfig 	= (MobileConfig)list.get(i);
					if(mobileConfig==null) {
						Log.d(logTag, "当前配置项为空");
						return false;
					}
					String tmpDeviceType 		= mobileConfig.deviceType;
					if(tmpDeviceType!=null && tmpDeviceType.equalsIgnoreCase(s)) {
						return true;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * A null or empty product number returns false, and so does a null configs list, because no
	 * agent is opened then. The int goes unchanged to AgentUtil.openSession. The new agent is
	 * stored and tested only when probeDevice succeeds; after a failure, agent keeps its earlier
	 * value.
	 */
	protected static boolean tryConnect(String s, int i) {
		Log.d(logTag, "STEP tryToConnect");
		boolean flag 			= false;
		if(s!=null && !s.equals("")) {
	        AudioAgent audioAgent	= null;
	        MobileConfig mobileConfig 	= null;
	        if(configs!=null) {
				//根据配置列表中的deviceType获取配置对象
				mobileConfig 				= ConfigXmlParser.findByPackage(configs, s);//查找
				if(mobileConfig!=null){
					audioAgent				= AgentUtil.openSession(mobileConfig,i);//SDK准备参数
				} else {
					Log.d(logTag, "没有找到本机参数");
					return false;
				}
			}
			
		    if(audioAgent != null)
		      {
		          flag = AgentUtil.probeDevice(audioAgent);
		          Log.d(logTag, (new StringBuilder("连接结果:")).append(flag).toString());
		          if(flag) {//连接成功
		              agent = audioAgent;
		              AgentUtil.testConnection(audioAgent);
		          }
		      }
		}
	      return flag;
	}
	
	/**
	 * The fragment is wrapped in one root element so that several sibling elements parse as one
	 * document: "<c/><c/>" becomes "<allConfigs><c/><c/></allConfigs>". getBytes uses the platform
	 * default charset. A successful parse replaces configs even when the list cannot be saved, but
	 * true is returned only when it was also saved. A failed parse keeps the old list.
	 */
	public static boolean updateConfigs(String str) {
		boolean updateSuccess = false;
		try {
			if(context == null){
				Log.d(logTag, "音频SDK未初始化");
                return updateSuccess;
			}
			if(configs==null || configs.size()==0) {
				Log.d(logTag, "当前无配置信息,准备保存网络下载的参数");
			} else {
				Log.d(logTag, "当前已有配置信息,准备更新成网络下载的参数");
			}
			if(str!=null && str.trim().length()!=0) {
				str = "<allConfigs>" + str + "</allConfigs>";
				Log.d(logTag, "准备获取所有参数数据");

				 List tmpconfigs 		= parseConfigs(new ByteArrayInputStream(str.getBytes()));
				if(tmpconfigs!=null) {
					Log.d(logTag, "总共有"+tmpconfigs.size()+"个配置");
					for(int i=0;i<tmpconfigs.size();i++) {
						Log.d(logTag, "配置"+i+":"+tmpconfigs.get(i));
					}
					configs = tmpconfigs;
				}
				
			    if(tmpconfigs!=null && ConfigStorage.hasConfigDir(context))
			      {
			          ConfigStorage.saveObject(context, tmpconfigs, configKey);
			          updateSuccess = true;
			      }
			      
			} else{
				Log.d(logTag, "网络下载的参数为空，更新配置失败");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return updateSuccess;
	}

    /**
     * Returns -11 when no agent exists; otherwise returns the agent's result, which is -3 if the
     * reflective call failed. The lock is per instance while agent is static, so separate
     * instances do not exclude each other.
     */
    @Override
    public final synchronized int transmit(byte[] command, int i, byte[] response, long l)
    {
        int result = -11;
        if(agent != null)
            result = agent.transCommand(command, i, response, l);
        else
            Log.d(logTag, "音频未初始化");
        return result;
    }

    /**
     * contextObj must be a Context or the cast throws, and args is not read. The loaded list
     * replaces configs even when it is null. The method returns true in every case, so callers
     * cannot tell from the result whether any config loaded.
     */
    @Override
    public final Object init(Object contextObj, Object[] args)
    {
        Object obj = null;
        context = (Context) contextObj;
        List list = loadConfigs(context);
        configs = list;
        if(list != null)
        {
            obj = Integer.valueOf(list.size());
            Log.d(logTag, (new StringBuilder("总共有")).append(obj).append("个配置").toString());
            int i = 0;
            while (i < list.size())
            {
                obj = list.get(i);
                Log.d(logTag, (new StringBuilder("配置")).append(i).append(":").append(obj).toString());
                i++;
            }
        }
        return Boolean.valueOf(true);
    }

    /**
     * Drops any open agent, then sets up the built-in DovilaSdkInterface directly: close, a 3000
     * timeout, the command prefix on, then reset. This opens no agent, so transmit still needs a
     * connect. Any exception gives false.
     */
    public final boolean initResources()
    {
        boolean flag = true;
        try
        {
            Log.d(logTag, "准备初始化音频资源");
            AudioUtils.setVolumeToMax(context);
            disconnect();
            DovilaSdkInterface.closeDevice();
            DovilaSdkInterface.setTimeout(3000);
            DovilaSdkInterface.setCmdPrefix(true);
            DovilaSdkInterface.resetDevice();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return flag;
    }

    /**
     * The order matters: volume is raised first, the old agent is dropped, then the probe sequence
     * is sent with a null agent before detection. A null or empty-string PN selects auto-detection
     * in doConnect; any other value is passed by its string form.
     */
    @Override
    public final synchronized boolean connect(Object pn){//根据PN获取配置参数并连接设备
        Log.d(logTag, "STEP connect");
        AudioUtils.setVolumeToMax(context);
        disconnect();
        AgentUtil.sendProbeSequence(null);
        if(pn == null||pn.equals(""))
            return doConnect(null);
        else
            return doConnect(pn.toString());
    }

    /**
     * Uses args[0] as the product number. An empty array or a non-String argument throws, is
     * caught, and gives false. The list is reloaded first. For a known PN, the built-in SDK is
     * released and a session is opened with no probe. For an unknown PN, the number is read from
     * the device, and a new entry is built, appended and saved before its session opens.
     */
    public final boolean connectByPn(Object... args)
    {
        boolean result = false;

        String pn = null;
        try
        {
            disconnect();
            pn = (String)args[0];
            Log.d(logTag, (new StringBuilder("传入的PN:")).append(pn).toString());
            configs = loadConfigs(context);
            if(configs != null)
            {
                MobileConfig config = ConfigXmlParser.findByPackage(configs, pn);
                if(config == null)
                {
                    Log.d(logTag, "\u6CA1\u6709\u627E\u5230\u672C\u673A\u53C2\u6570");
                    Log.d(logTag, "\u51C6\u5907\u901A\u8BAF\u83B7\u53D6\u8BBE\u5907\u53C2\u6570");
                    DovilaSdkInterface.setMinAvailableAmplitude();
                    // Slot 0 takes the product number that was read, and slot 1 takes the baudrate
                    // code that read it, which later becomes the entry's baudrate. For example, if
                    // code 3 reads nothing and code 0 reads "D100", the array holds {"D100", "0"},
                    // so the entry gets baudrate 0 and the V package classes.
                    String configArray[] = new String[2];
                    query:
                    {
                        if(DovilaSdkInterface.changeBaudrate(3))
                        {
                            Log.e(logTag, "\u51C6\u5907\u8FDB\u884C14700\u901A\u8BAF:");
                            String queriedPn = AgentUtil.readProductNumber();
                            if(queriedPn != null && queriedPn.trim().length() != 0)
                            {
                                configArray[0] = queriedPn;
                                configArray[1] = "3";
                                //14700查询成功则不再进行3675查询
                                break query;
                            }
                            Log.d(logTag, "14700\u67E5\u8BE2\u8BBE\u5907PN\u5931\u8D25\uFF0C\u51C6\u5907\u8FDB\u884C3675\u6CE2\u7279\u7387\u67E5\u8BE2");
                        }
                        if(DovilaSdkInterface.changeBaudrate(0))
                        {
                            Log.e(logTag, "\u51C6\u5907\u8FDB\u884C3675\u901A\u8BAF:");
                            String configInfo = AgentUtil.readProductNumber();
                            if(configInfo != null && configInfo.trim().length() != 0)
                            {
                                configArray[0] = configInfo;
                                configArray[1] = "0";
                            } else
                            {
                                Log.d(logTag, "3675\u67E5\u8BE2\u8BBE\u5907PN\u5931\u8D25");
                            }
                        }
                    }
                    if(configArray[0] != null && configArray[0].trim().length() > 0)
                    {
                        Log.d(logTag, "\u67E5\u8BE2\u8BBE\u5907\u4FE1\u606F\u6210\u529F");
                        String productNumber = (String)configArray[0];
                        int baudrate = Integer.valueOf(configArray[1]).intValue();
                        // The built-in SDK is released once the number is known, before
                        // openSession starts the chosen driver.
                        DovilaSdkInterface.release();
                        if(productNumber == null || productNumber.equals(""))
                            return false;
                        Log.d(logTag, "\u51C6\u5907\u4FDD\u5B58\u914D\u7F6E");
                        MobileConfig m1 = null;
                        if(configs != null)
                        {
                            // Every tuning field holds the string "n"; only deviceType, factory,
                            // model and baudrate come from the query or the phone.
                            m1 = new MobileConfig();
                            m1.deviceType = productNumber;
                            m1.factory = Build.MANUFACTURER;
                            m1.model = Build.MODEL;
                            m1.minAmplitude = "n";
                            m1.pcmBuffer = "n";
                            m1.sampleRate = "n";
                            m1.responseDelayFir = "n";
                            m1.timeout = "n";
                            m1.playDelay = "n";
                            m1.initTrackArgs = "n";
                            m1.support3675Only = "n";
                            m1.maxAmplitude = "n";
                            m1.responseDelay = "n";
                            m1.responsePreLength = "n";
                            m1.preLength = "n";
                            m1.endLength = "n";
                            m1.immediate = "n";
                            m1.baudrate = baudrate;
                            m1.setDefaultSDK(false);
                            // Same deviceType-to-package mapping as parseConfigs. Any other PN
                            // falls back to DovilaSdkInterface and is marked as the default SDK.
                            if(productNumber.equalsIgnoreCase("D20063240"))
                            {
                                m1.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
                                m1.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
                                m1.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
                            } else
                            if(productNumber.equalsIgnoreCase("A10071623"))
                            {
                                m1.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
                                m1.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
                                m1.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
                            } else
                            if(productNumber.equalsIgnoreCase("P20071220"))
                            {
                                m1.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
                                m1.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
                                m1.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
                            } else
                            if(productNumber.equalsIgnoreCase("A100071142"))
                            {
                                m1.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
                                m1.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
                                m1.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
                            } else
                            if(productNumber.equalsIgnoreCase("D60063314"))
                            {
                                m1.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
                                m1.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
                                m1.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
                            } else
                                if(productNumber.equalsIgnoreCase("D100"))
                                {
                                    m1.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
                                    m1.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
                                    m1.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
                                } else
                            {
                                m1.setTargetClass("com.cylalix.audio.driver.sdk.DovilaSdkInterface");
                                m1.setConfigClass("com.cylalix.audio.driver.sdk.DovilaSdkInterface");
                                m1.setMobileConfigClass("com.cylalix.audio.core.model.MobileConfig");
                                m1.setDefaultSDK(true);
                            }
                        }
                        if(m1 != null)
                        {
                            // The entry joins configs even when it cannot be saved; in that case
                            // it lasts only until configs is next reloaded.
                            configs.add(m1);
                            if(ConfigStorage.hasConfigDir(context))
                            {
                                ConfigStorage.saveObject(context, configs, configKey);
                                Log.d(logTag, "\u914D\u7F6E\u4fdd\u5B58\u6210\u529F");
                            } else
                            {
                                Log.d(logTag, "\u914D\u7F6E\u4fdd\u5B58\u5931\u8D25");
                            }
                            // The session is stored and tested, and true is returned without the
                            // probeDevice check that tryConnect makes.
                            AgentUtil.testConnection(agent = AgentUtil.openSession(m1, 3000));
                            return true;
                        } else
                        {
                            Log.d(logTag, "\u914D\u7F6E\u4fe1\u606F\u751F\u6210\u5931\u8D25");
                            return false;
                        }
                    } else
                    {
                        // Neither baudrate code yielded a product number, so the SDK is released
                        // and false is returned.
                        Log.d(logTag, "\u67E5\u8BE2\u8BBE\u5907\u4FE1\u606F\u5931\u8D25");
                        DovilaSdkInterface.release();
                    }
                } else
                {
                    DovilaSdkInterface.release();
                    AgentUtil.testConnection(agent = AgentUtil.openSession(config, 3000));
                    return true;
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Restores the agent's lengths and minimum amplitude, turns auto-check on, and releases the
     * SDK. It then pauses 10 ms before clearing agent. Always returns true, even when nothing was
     * connected.
     */
    @Override
    public final synchronized boolean disconnect()
    {
        boolean flag = true;
        if(agent != null)
        {
            agent.applyDefaults();
            agent.setAutoCheck(true);
            agent.release();
            try
            {
                Thread.sleep(10L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            agent = null;
        }
        return flag;
    }

    /**
     * A given PN goes straight to tryConnect with 3000. A null PN starts auto-detection, which
     * stops at the first success. The PN is read over code 3, then over code 0, and each stage
     * tries tryConnect with the SDK status code. If that fails, the stage falls back to a config
     * from fillConfigForDevice, which is opened with initSdk and initAudio and no probe. If both
     * stages fail, the first stored config is tried as another driver, unless it is the default
     * SDK. Any exception gives false.
     */
    protected boolean doConnect(String pn)
    {
        boolean result = false;
        Log.d(logTag, "STEP doConnect");
        if(pn == null)
        {
        try
        {
            Log.d(logTag, "STEP \u6807\u51C6\u5E93\u67E5\u8BE2");
            DovilaSdkInterface.setMinAvailableAmplitude();
            if(DovilaSdkInterface.changeBaudrate(3))//波特率切换成14700
            {
                Log.e(logTag, "STEP 14700:");                
                String productNumber = AgentUtil.readProductNumber();//获取设备串号
                // The release comes after the PN is read and before tryConnect opens a session.
                DovilaSdkInterface.release();
                // The status code is read after release and reaches AgentUtil.openSession through
                // tryConnect.
                if(tryConnect(productNumber, DovilaSdkInterface.getStatusCode()))//14700初始化
                    return true;
                MobileConfig config;
                if(productNumber == null || productNumber.equals(""))
                    config = null;
                else
                    config = ConfigXmlParser.fillConfigForDevice(configs, productNumber);
                if(config != null)
                {
                    AudioAgent audioAgent = new AudioAgent(config);
                    audioAgent.initSdk();
                    audioAgent.initAudio();
                    agent = audioAgent;
                    return true;
                }
            }
            if(DovilaSdkInterface.changeBaudrate(0))
            {
                Log.e(logTag, "STEP 3675:");
                String productNumber = AgentUtil.readProductNumber();
                DovilaSdkInterface.release();
                if(tryConnect(productNumber, DovilaSdkInterface.getStatusCode()))
                    return true;
                MobileConfig config;
                if(productNumber == null || productNumber.equals(""))
                    config = null;
                else
                    config = ConfigXmlParser.fillConfigForDevice(configs, productNumber);
                if(config != null)
                {
                    AudioAgent audioAgent = new AudioAgent(config);
                    audioAgent.initSdk();
                    audioAgent.initAudio();
                    agent = audioAgent;
                    return true;
                }
            }
            Log.d(logTag, "STEP \u5176\u4ED6\u5E93\u67E5\u8BE2");
            DovilaSdkInterface.release();
            Log.d(logTag, "\u91C7\u7528\u5176\u4ED6\u9A71\u52A8..");
            // The other-driver stage needs at least two entries; with fewer, false is returned.
            if(configs == null || configs.size() < 2)
                return result;
            MobileConfig firstConfig = (MobileConfig)configs.get(0);
            if(firstConfig != null && !firstConfig.isDefaultSDK())
            {
                AudioAgent otherAgent = AgentUtil.openSession(firstConfig, 3000);
                String otherPn = AgentUtil.readSessionProductNumber(otherAgent);
                Log.d(logTag, (new StringBuilder("\u5176\u4ED6\u9A71\u52A8\u67E5\u8BE2\u8BBE\u5907\u4FE1\u606F:")).append(otherPn).toString());
                Log.d(logTag, (new StringBuilder("\u5F53\u524D\u9A71\u52A8\u7684\u8BBE\u5907\u4FE1\u606F:")).append(firstConfig.deviceType).toString());
                // The agent is kept as is when its reported PN equals the first entry's
                // deviceType, or when it is a non-empty PN not found in configs. Otherwise the
                // agent is uninitialised and parked in pendingAgent, and tryConnect retries with
                // the reported PN. For example, with deviceType "D100" and a reported "A10071623"
                // that configs contains, the retry runs. A null or empty reported PN makes that
                // retry return false. A null deviceType throws here, which gives false.
                if(!firstConfig.deviceType.equals(otherPn) && (otherPn == null || otherPn.equals("") || ConfigXmlParser.findByPackage(configs, otherPn) != null))
                {
                    AgentUtil.sendProbeSequence(otherAgent);
                    otherAgent.uninitAudio();
                    pendingAgent = otherAgent;
                    result = tryConnect(otherPn, 3000);
                } else
                {
                    agent = otherAgent;
                    result = true;
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        } else
        {
            AudioUtils.setVolumeToMax(context);
            result = tryConnect(pn, 3000);
        }
        return result;
    }

    /**
     * Stops amplitude decoding, zeroes the timeouts, and restarts audio with pauses of 200, 500
     * and 300 ms. It then sends the fixed five-byte command once with a 300 ms timeout; the loop
     * runs only for j = 1, and a result of 2 or more returns true. Otherwise the command is resent
     * without the prefix and with a 1000 ms timeout. The timeout of 0 lasts only until the first
     * transCommand, which restores 3000 afterwards. The finally block re-enables the prefix even
     * after the early return. With no agent, or after an exception, the result is false.
     */
    @Override
    public boolean cancel()
    {
        boolean flag = false;
        int i = -1;
        if(agent == null)
        {
            Log.d(logTag, "音频未初始化");
            flag = false;
            return flag;
        }
        try
        {
            agent.disableAmpDecode();
            agent.setMaxAmpDecodeTime(0L);
            agent.setTimeout(0);
            Thread.sleep(200L);
            agent.uninitAudio();
            Thread.sleep(500L);
            agent.initAudio();
            Thread.sleep(300L);
            byte[] response = new byte[300];
            byte[] command = {-16, -65, 0, 0, 0};
            for(int j = 1;j > 0;j--){
                int l = agent.transCommand(command, command.length, response, 300L);
                if(l >= 2)
                    return true;
            }
            
            agent.setCmdPrefix(false);
            i = agent.transCommand(command, command.length, response, 1000L);

        }catch(Exception exception){
            exception.printStackTrace();
        }finally{
            agent.setCmdPrefix(true);
        }

        if(i >= 2)
            flag = true;
        return flag;
    }
}
