package com.bbpos.controller;

public enum TransactionTypeSetting {
	GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
}
