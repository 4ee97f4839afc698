package com.bbpos.connection;

public enum TransactionType {
	GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
}
