/*
 * Holds one fetched batch's tracking data as a Lombok @Data bean: id, size, per-entry status bit
 * sets, the canal message and a timestamp.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.protocol.Message;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

@Data
public class BatchInformation {
    private String uuid;
    /**
     * Set when the object is constructed, not when anything is committed.
     */
    private Long commitTimestamp = System.currentTimeMillis();
    private Long batchId;
    private Integer batchSize;
    private AtomicBoolean isProcessed = new AtomicBoolean(false);
    private BitSet processStatus;
    private BitSet failedStatus;
    private Message message;

    /**
     * Takes a plain boolean, and a null field is recreated rather than dereferenced.
     */
    public void setIsProcessed(boolean isProcessed) {
        if (this.isProcessed == null) {
            this.isProcessed = new AtomicBoolean(isProcessed);
        } else {
            this.isProcessed.set(isProcessed);
        }
    }

    public boolean getIsProcessed() {
        if (this.isProcessed == null) {
            this.isProcessed = new AtomicBoolean(false);
        }
        return this.isProcessed.get();
    }

    /**
     * Prints isProcessed as the boolean read through getIsProcessed, which also fills in a null
     * field.
     */
    @Override
    public String toString() {
        return "com.ixtavan.databus.app.BatchInformation(uuid=" + uuid + ", commitTimestamp=" + commitTimestamp
                + ", batchId=" + batchId + ", batchSize=" + batchSize + ", isProcessed=" + getIsProcessed()
                + ", processStatus=" + processStatus + ", failedStatus=" + failedStatus + ", message=" + message + ")";
    }
}
