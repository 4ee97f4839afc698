package com.cylalix.audio.driver.core.bridge;

/**
 * 这个类是一个占位的作用
 */
public final class ProxyMarker {

}
