package com.cylalix.audio.core.util;

import android.os.Build;

import com.cylalix.audio.core.model.MobileConfig;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * @ClassName: ConfigXmlHandler 
 * @Description: 配置文件处理器
 */
public final class ConfigXmlHandler extends DefaultHandler {
	/**
	 * SAX handler that builds configs only for mobile elements whose model attribute equals
	 * Build.MODEL. Other entries are read but create nothing.
	 */
	private MobileConfig currentConfig;
	private List<MobileConfig> configs = new ArrayList<MobileConfig>();

	private String sdkVersion;
	private String text = "";
	private boolean inMobile = false;
	private boolean inVersion = false;
	private boolean inImmediate = false;

	public List<MobileConfig> getConfigs() {
		return this.configs;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is captured only once a config exists, and each call appends to the text
		// collected since the current element started.
		if (this.currentConfig != null)
			this.text += new String(ch, start, length);
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Elements are matched by localName, so the parser must be namespace-aware or localName
		// arrives empty and nothing matches.
		if (this.inMobile) {
			if ((this.currentConfig != null) && ("factory".equals(localName))) {
				this.currentConfig.factory = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("MinAmplitude".equals(localName))) {
				this.currentConfig.minAmplitude = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("PCMBuffer".equals(localName))) {
				this.currentConfig.pcmBuffer = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("SampleRate".equals(localName))) {
				this.currentConfig.sampleRate = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("ResponseDelayFir".equals(localName))) {
				this.currentConfig.responseDelayFir = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("Timeout".equals(localName))) {
				this.currentConfig.timeout = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("PlayDelay".equals(localName))) {
				this.currentConfig.playDelay = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("InitTrackArgs".equals(localName))) {
				this.currentConfig.initTrackArgs = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("_support_3675_only".equals(localName))) {
				this.currentConfig.support3675Only = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("MaxAmplitude".equals(localName))) {
				this.currentConfig.maxAmplitude = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("ResponseDelay".equals(localName))) {
				this.currentConfig.responseDelay = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("ResponsePreLength".equals(localName))) {
				this.currentConfig.responsePreLength = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("PreLength".equals(localName))) {
				this.currentConfig.preLength = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("EndLength".equals(localName))) {
				this.currentConfig.endLength = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("deviceType".equals(localName))) {
				this.currentConfig.deviceType = this.text;
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("mobile".equals(localName))) {
				this.inMobile = false;
				this.configs.add(this.currentConfig);
			}
		}
		if ((this.inVersion) && ("version".equals(localName)))
			this.inVersion = false;
		// immediate is handled outside the inMobile check, so it is written to the most recent
		// matching config, even after its mobile element has closed.
		if ((this.inImmediate) && ("immediate".equals(localName))) {
			if (this.currentConfig != null)
				this.currentConfig.immediate = this.text;
			this.text = "";
			this.inImmediate = false;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		this.text = "";
		String str = Build.MODEL;
		// The model match is exact and case-sensitive. Several matching entries each add their own
		// config, in document order.
		if ("mobile".equals(localName) && str.equals(attributes.getValue("model"))) {
			this.currentConfig = new MobileConfig();
			this.currentConfig.model = attributes.getValue("model");
			this.inMobile = true;
		}
		if ("version".equals(localName)) {
			this.sdkVersion = attributes.getValue("version");
			this.inVersion = true;
		}
		if ("immediate".equals(localName))
			this.inImmediate = true;
	}
}
