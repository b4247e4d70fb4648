// Stand-in for the maker's core types library, which is not available here.
package com.bbpos.core.types;

public enum TransactionType {
    GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
}
