/*
 * Stands in for com.talletia.statistics.sdk.CollectionSendResult of the phone maker's usage
 * statistics SDK, which can't be had.
 */
package com.talletia.statistics.sdk;

/**
 * Told the outcome of ZTEStatistics.sendCollectionInfo.
 */
public interface CollectionSendResult {
    void result(boolean isSuccess);
}
