package com.bbpos.controller;

import com.bbpos.connection.CheckCardMode;
import com.bbpos.connection.CurrencyCharacter;
import com.bbpos.connection.EmvStartOption;
import com.bbpos.connection.EncryptionKeySource;
import com.bbpos.connection.EncryptionMethod;
import com.bbpos.connection.EncryptionPaddingMethod;
import com.bbpos.connection.KeyUsage;
import com.bbpos.connection.TransactionType;

/**
 * Maps the public option enums onto the controller's setting enums of the same constant names,
 * and back. null maps to null.
 */
public final class SettingConverter {

	private SettingConverter() {
	}

	public static CheckCardModeSetting convertCheckCardMode(CheckCardMode mode) {
		return mode == null ? null : CheckCardModeSetting.valueOf(mode.name());
	}

	public static TransactionTypeSetting convertTransactionType(TransactionType type) {
		return type == null ? null : TransactionTypeSetting.valueOf(type.name());
	}

	public static EmvOption toEmvOption(EmvStartOption option) {
		return option == null ? null : EmvOption.valueOf(option.name());
	}

	public static CurrencyCharacterSetting[] convertCurrencyCharacters(CurrencyCharacter[] characters) {
		if (characters == null) {
			return null;
		}
		CurrencyCharacterSetting[] settings = new CurrencyCharacterSetting[characters.length];
		for (int i = 0; i < characters.length; i++) {
			settings[i] = CurrencyCharacterSetting.valueOf(characters[i].name());
		}
		return settings;
	}

	public static CurrencyCharacter[] toCurrencyCharacters(CurrencyCharacterSetting[] settings) {
		if (settings == null) {
			return null;
		}
		CurrencyCharacter[] characters = new CurrencyCharacter[settings.length];
		for (int i = 0; i < settings.length; i++) {
			characters[i] = CurrencyCharacter.valueOf(settings[i].name());
		}
		return characters;
	}

	/**
	 * For each constant of from, 1 + the ordinal of the same-named constant of to: the case
	 * numbers the callers switch on.
	 */
	private static int[] ordinals(Enum[] from, Class to) {
		int[] table = new int[from.length];
		for (int i = 0; i < from.length; i++) {
			table[i] = Enum.valueOf(to, from[i].name()).ordinal() + 1;
		}
		return table;
	}

	public static int[] encryptionMethodOrdinals() {
		return ordinals(EncryptionMethod.values(), EncryptionMethodSetting.class);
	}

	public static int[] keySourceOrdinals() {
		return ordinals(EncryptionKeySource.values(), EncryptionKeySourceSetting.class);
	}

	public static int[] paddingMethodOrdinals() {
		return ordinals(EncryptionPaddingMethod.values(), EncryptionPaddingMethodSetting.class);
	}

	public static int[] keyUsageOrdinals() {
		return ordinals(KeyUsage.values(), KeyUsageSetting.class);
	}
}
