package com.renveZa.config;

import java.util.LinkedHashMap;

/**
 * 一张按Build.MODEL索引的机型参数表；子类在构造器中填表，保持插入顺序。
 */
public abstract class PhonePreferList {
    public LinkedHashMap<String, PhonePrefer> moblieAdapterList = new LinkedHashMap<String, PhonePrefer>();

    /**
     * 以缺省参数为底加入一个机型，返回它的参数供子类调整
     */
    protected PhonePrefer add(String model, PhonePrefer.PhoneBrand brand) {
        PhonePrefer prefer = PhonePrefer.getInstanceOfdefaultParams();
        prefer.phoneName = model;
        prefer.phoneBrand = brand;
        moblieAdapterList.put(model, prefer);
        return prefer;
    }
}
