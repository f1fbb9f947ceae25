package com.ixtavan.databus.app;

import com.alibaba.otter.canal.client.CanalConnector;

/**
 * Tracks consumed canal batches so that only fully processed ones are acked, in order.
 */
public interface BatchManagement {
    /**
     * Checks for batches that have run too long.
     */
    void checkTimeout();

    void setConnector(CanalConnector connector);

    void registerBatch(BatchInformation batchInformation);

    /**
     * Register batch to management
     *
     * @param batchId batch id of message
     * @param batchSize how much entries do the message contains
     * @param uuid the unique id for specifying the CanalClient, very import for cluster mode and more than one CanalClient mode
     */
    void registerBatch(long batchId, int batchSize, String uuid);

    /**
     * Set process status
     */
    void setProcessStatus(long batchId, int batchIndex, boolean finished);

    /**
     * detemine batchId if processed
     */
    boolean isProcessed(long batchId);

    /**
     * determine batchId's specified index entry if processed
     */
    boolean isProcessed(long batchId, int batchIndex);

    /**
     * Ack batchId if processed, response true if success, otherwise false
     */
    boolean tryAck(long batchId);

    /**
     * Wait for all message processd and rollbacked, then stop comsuming.
     * This method won't return until all previous message been rollbacked.
     */
    void waitForRollbackIfNecessary() throws InterruptedException;

    /**
     * Indicate if rollback steps is needed.
     */
    boolean isRollingback();

}
