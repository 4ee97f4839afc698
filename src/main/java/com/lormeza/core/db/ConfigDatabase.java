package com.lormeza.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lormeza.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The per-phone audio settings database. Its schema is the asset phone_parameter.sql; it ships
 * without rows, so every phone gets the callers' defaults until rows are added.
 */
public class ConfigDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "phone_parameter.db";
	private static final String SCHEMA_ASSET = "phone_parameter.sql";
	private static ConfigDatabase instance;
	private static Logger log = Logger.getLogger(ConfigDatabase.class);

	private final Context context;

	private ConfigDatabase(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	public static synchronized ConfigDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String schema;
		try {
			InputStream in = context.getAssets().open(SCHEMA_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			schema = out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("missing asset " + SCHEMA_ASSET, e);
		}
		for (String statement : schema.split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS TB_PHONE_PARAMETER");
		onCreate(db);
	}

	/**
	 * Rows of the table matching every condition. A key is a column and its operator, for
	 * example "modelnumber=", and its value is bound as a parameter. getInstance must have been
	 * called first.
	 */
	public static List<PhoneParameter> query(String table, Map<String, String> conditions) {
		StringBuilder where = new StringBuilder();
		String[] args = new String[conditions.size()];
		int i = 0;
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			if (i > 0) {
				where.append(" AND ");
			}
			where.append(condition.getKey()).append('?');
			args[i++] = condition.getValue();
		}
		List<PhoneParameter> rows = new ArrayList<PhoneParameter>();
		Cursor cursor = instance.getReadableDatabase().query(table, null, where.toString(), args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				rows.add(readRow(cursor));
			}
		} finally {
			cursor.close();
		}
		log.info(table + " " + conditions + ": " + rows.size() + " row(s)");
		return rows;
	}

	private static PhoneParameter readRow(Cursor c) {
		PhoneParameter p = new PhoneParameter();
		p.deviceModel = column(c, "modelnumber", p.deviceModel);
		p.deviceName = column(c, "modelname", p.deviceName);
		p.headLength = column(c, "headlength", p.headLength);
		p.outputRate = column(c, "outputrate", p.outputRate);
		p.inputRate = column(c, "inputrate", p.inputRate);
		p.audioEffect = column(c, "audioeffect", p.audioEffect);
		p.mode = column(c, "mode", p.mode);
		p.fullDuplex = column(c, "fullduplex", p.fullDuplex);
		p.gain = column(c, "gain", p.gain);
		p.recordChannels = column(c, "recordchannels", p.recordChannels);
		p.sampleMode = column(c, "samplemode", p.sampleMode);
		p.gainMode = column(c, "gainmode", p.gainMode);
		p.polarity = column(c, "polarity", p.polarity);
		p.outputLevel = column(c, "outputlevel", p.outputLevel);
		p.recordSetting = column(c, "recordsetting", p.recordSetting);
		p.extraDelay = column(c, "extradelay", p.extraDelay);
		p.volume = column(c, "volume", p.volume);
		p.oldOutSampleF = column(c, "oldoutsamplef", p.oldOutSampleF);
		return p;
	}

	/**
	 * The column's value, or the default when the column is NULL.
	 */
	private static String column(Cursor c, String name, String dflt) {
		int index = c.getColumnIndexOrThrow(name);
		return c.isNull(index) ? dflt : c.getString(index);
	}
}
