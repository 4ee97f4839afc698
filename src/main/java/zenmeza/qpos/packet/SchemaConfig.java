package zenmeza.qpos.packet;

/**
 * QPOS3_0_config.xml中一个corporation元素的配置
 */
final class SchemaConfig {
	private final String schemaName;		//方案名称（schema）
	private final int tidLength;			//终端号/卡号字段的字节数（Tidlength）
	private final boolean random;			//交易是否带3位随机数（isRandom）
	private final boolean tradeCent;		//金额是否按分计（isTradeCent），否则按元计
	private final String encoding;			//附加字段编码BCD或ASCII（ExtraEncoding）
	private final int cardPwdLength;		//卡密码字段的字节数（CardPwd）

	SchemaConfig(String schemaName, int tidLength, boolean random, boolean tradeCent, String encoding, int cardPwdLength) {
		this.schemaName = schemaName;
		this.tidLength = tidLength;
		this.random = random;
		this.tradeCent = tradeCent;
		this.encoding = encoding;
		this.cardPwdLength = cardPwdLength;
	}

	String getSchemaName() {
		return schemaName;
	}

	int getTidLength() {
		return tidLength;
	}

	boolean isRandom() {
		return random;
	}

	boolean isTradeCent() {
		return tradeCent;
	}

	String getEncoding() {
		return encoding;
	}

	int getCardPwdLength() {
		return cardPwdLength;
	}
}
