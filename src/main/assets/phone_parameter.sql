-- Per-phone audio settings for the audio-jack card readers (com.lormeza.core.db.ConfigDatabase).
-- One row per phone model, keyed by AudioLink.getDeviceModel() (manufacturer and model, upper case).
-- A NULL column keeps CardConfig's default.
CREATE TABLE TB_PHONE_PARAMETER (
	modelnumber TEXT PRIMARY KEY NOT NULL,
	modelname TEXT,
	headlength TEXT,
	outputrate TEXT,
	inputrate TEXT,
	audioeffect TEXT,
	mode TEXT,
	fullduplex TEXT,
	gain TEXT,
	recordchannels TEXT,
	samplemode TEXT,
	gainmode TEXT,
	polarity TEXT,
	outputlevel TEXT,
	recordsetting TEXT,
	extradelay TEXT,
	volume TEXT,
	oldoutsamplef TEXT
);
