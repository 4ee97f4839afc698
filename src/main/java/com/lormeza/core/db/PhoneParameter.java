package com.lormeza.core.db;

/**
 * One TB_PHONE_PARAMETER row: the audio settings of a phone model, plus the media volume in
 * percent and the sample rate the Vpos terminal uses for both directions.
 */
public class PhoneParameter extends CardConfig {
	/** Percent of the maximum music-stream volume. */
	public String volume;
	public String oldOutSampleF = "8000";
}
