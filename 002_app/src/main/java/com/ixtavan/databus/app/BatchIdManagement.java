/*
 * Tracks canal batches from fetch to acknowledgment. Each batch id is queued in arrival order with
 * a finished flag, a bit set of entries still in flight and a bit set of failed entries. Workers
 * report each entry's outcome through setProcessStatus and markMessageAsFailed. ack then walks the
 * queue head, acking each finished batch to the connector and dropping its state, and stops at the
 * first unfinished batch, so acks reach canal strictly in queue order. waitForRollback waits until
 * every outstanding entry is marked failed, then rolls the connector back to the oldest queued
 * batch and wipes all state. setBatchIdAndSize must run for a batch before its entries can be
 * reported.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.client.CanalConnector;
import com.google.common.base.MoreObjects;

import java.security.InvalidParameterException;
import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the batchIds and update process status when consume messages from canal.
 *
 */
@Deprecated
public class BatchIdManagement {
    /**
     * Id of the last batch acked to the connector, or -1 when none has been acked since
     * construction or the last rollback.
     */
    private AtomicLong ackedBatchId = new AtomicLong(-1L);
    /**
     * Last id handed to the connector's rollback, kept so that the same id is not rolled back
     * twice in a row.
     */
    private AtomicLong rollbackBatchId = new AtomicLong(-1L);
    private CanalConnector connector;
    private LinkedBlockingQueue<Long> batchIdQueue;
    /**
     * Batch id to finished flag: true once every entry bit in batchUnderProcessMap is cleared; an
     * absent id counts as finished.
     */
    private ConcurrentHashMap<Long, Boolean> processStatusMap;
    // must be thread-safe data structure, bitset is used for calculating
    // cardinality
    private ConcurrentHashMap<Long, BitSet> batchUnderProcessMap;
    /**
     * Per batch, the entry indexes reported as failed; waitForRollback compares its cardinality
     * against the in-flight set.
     */
    private ConcurrentHashMap<Long, BitSet> batchFailedMap;
    /**
     * Raised by markMessageAsFailed and lowered only when rollback completes.
     */
    private AtomicBoolean isRollingback;


    private static final Logger logger = LoggerFactory.getLogger(BatchIdManagement.class);

    public BatchIdManagement() {
        this(null);
    }

    public BatchIdManagement(CanalConnector connector) {
        this.connector = connector;
        this.batchIdQueue = new LinkedBlockingQueue<Long>();
        this.processStatusMap = new ConcurrentHashMap<>();
        this.batchUnderProcessMap = new ConcurrentHashMap<>();
        this.batchFailedMap = new ConcurrentHashMap<>();
        this.isRollingback = new AtomicBoolean(false);
    }

    public synchronized void setConnector(CanalConnector connector) {
        this.connector = connector;
    }

    /**
     * Returns false without contacting canal for a negative id or for an id equal to the previous
     * rollback, so the -1 passed by waitForRollback on an empty queue is a no-op.
     */
    public boolean rollback(long batchId) {
        if (this.connector == null) {
            throw new NullPointerException("canal connector can not be null.");
        }

        if (batchId == rollbackBatchId.get() || batchId < 0) {
            return false;
        }

        logger.warn("Preparing rollback batchId {}", batchId);
        // Reconnects first if needed, because the rollback call needs a valid connection.
        ensureCanalConnectorActive();
        this.connector.rollback(batchId);

        // clearup all data, include queue, map and atomic status
        clearQueueAndMap();
        ackedBatchId.set(-1L);
        rollbackBatchId.set(batchId);
        isRollingback.set(false);
        return true;
    }

    public void waitForRollback() throws InterruptedException {
        // this function is used for waitting all message processed and
        // rollbacked, before processing this function, we assume that there is
        // no new batchId coming!
        logger.debug("Waitting for rollback: processStatusMap: {}, batchFailedMap: {}, batchUnderProcessMap: {}",
                processStatusMap, batchFailedMap, batchUnderProcessMap);
        boolean finished = false;
        // Polls every 10 ms. A batch that is still unfinished holds the wait until its failed
        // count equals its in-flight count, meaning every outstanding entry has failed. A batch
        // with no bit sets also holds the wait. Example: in-flight {1,2} and failed {1} keep
        // waiting; failed {1,2} lets it pass.
        while (!finished) {
            finished = true;
            for (Long batchId : processStatusMap.keySet()) {
                if (processStatusMap.get(batchId) == false) {
                    if (!batchFailedMap.containsKey(batchId)
                            || !batchUnderProcessMap.containsKey(batchId)
                            || batchFailedMap.get(batchId).cardinality() != batchUnderProcessMap.get(batchId)
                                    .cardinality()) {
                        logger.debug("batchFailedMap: {}, batchUnderProcessMap: {}",
                                ArrayUtils.toString(MoreObjects.firstNonNull(batchFailedMap.get(batchId), new BitSet())
                                        .toLongArray()),
                                ArrayUtils.toString(
                                        MoreObjects.firstNonNull(batchUnderProcessMap.get(batchId), new BitSet())
                                                .toLongArray())
                        );
                        finished = false;
                        break;
                    }
                }
            }

            if (!finished) {
                TimeUnit.MILLISECONDS.sleep(10L);
            }
        }
        // Rolls back to the oldest queued batch; an empty queue gives -1, which rollback refuses.
        rollback(MoreObjects.firstNonNull(batchIdQueue.peek(), -1L));
    }

    private void clearQueueAndMap() {
        batchIdQueue.clear();
        batchUnderProcessMap.clear();
        processStatusMap.clear();
        batchFailedMap.clear();
    }

    /**
     * Mark message as failed
     */
    public void markMessageAsFailed(long batchId, int batchIndex) {
        logger.debug("Mark batchId: {}, batchIndex: {} as failed.", batchId, batchIndex);
        BitSet failedStatus = batchFailedMap.get(batchId);
        if (failedStatus != null) {
            synchronized (failedStatus) {
                failedStatus.set(batchIndex, true);
            }
            isRollingback.set(true);
        }
    }

    /**
     * Try to find processed message in the head and ack to canal
     */
    public boolean ack(long batchId) {
        if (this.connector == null) {
            throw new NullPointerException("canal connector can not be null.");
        }

        logger.debug("Processing batchId  {}", batchId);
        if (batchId < 0) {
            ensureProcessedBeAcked();
            return false;
        }

        if (batchId == ackedBatchId.get()) {
            return false;
        }

        // An id below the acked one is only logged; the drain below still runs.
        if (batchId < ackedBatchId.get()) {
            logger.warn("tryAck sequence out of order: batchId {},  " +
                            "ackedBatchId {}",
                    batchId, ackedBatchId.get());
        }

        ensureProcessedBeAcked();

        if (ackedBatchId.get() == batchId) {
            return true;
        }

        return false;
    }

    /**
     * Acks in queue order and stops at the first unfinished head, so a finished later batch waits
     * behind an earlier one. Each acked batch is removed from all three maps and from the queue.
     */
    private void ensureProcessedBeAcked() {
        assert batchIdQueue != null;
        Long batchIdCommitted = batchIdQueue.peek();
        while (batchIdCommitted != null) {
            logger.debug("Preparing tryAck batchId {}", batchIdCommitted);
            if (!isBatchIdProcessed(batchIdCommitted)) {
                logger.debug("bitset: {}", ArrayUtils.toString(batchUnderProcessMap.get(batchIdCommitted).toLongArray()));
                break;
            }
            ensureCanalConnectorActive();
            this.connector.ack(batchIdCommitted);
            processStatusMap.remove(batchIdCommitted);
            batchUnderProcessMap.remove(batchIdCommitted);
            batchFailedMap.remove(batchIdCommitted);
            ackedBatchId.set(batchIdCommitted);
            batchIdQueue.remove(batchIdCommitted);
            logger.debug("batchId {} is acked.", batchIdCommitted);
            batchIdCommitted = batchIdQueue.peek();
        }
    }

    /**
     * Reconnects and resubscribes when checkValid reports the connection unusable; it does nothing
     * when the connection is valid.
     */
    public void ensureCanalConnectorActive() {
        if (this.connector == null) {
            throw new NullPointerException("CanalConnector can not be null");
        }

        if (!this.connector.checkValid()) {
            this.connector.connect();
            this.connector.subscribe();
        }
    }

    /**
     * Negative ids are ignored. The queue accepts duplicates, so setBatchIdAndSize checks contains
     * before calling this.
     */
    public void addBatchId(long batchId) {
        if (batchId >= 0) {
            batchIdQueue.add(batchId);
            setProcessStatus(batchId, false);
        }
    }

    public void forceAckAllBatchId(long batchId) throws InterruptedException {
        // Keeps calling ack every 100 ms until the queue drains; returns only when every queued
        // batch has finished. Once batchId itself is acked, a negative id goes on draining the head.
        while(!batchIdQueue.isEmpty()) {
            ack(batchId == ackedBatchId.get() ? -1L : batchId);
            if (!batchIdQueue.isEmpty()) {
                logger.info("unAcked batchId: {}, will sleep.", batchIdQueue);
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
    }

    /**
     * Reads only the batch-level flag; unknown ids, including ones already acked and removed,
     * count as processed.
     */
    public boolean isBatchIdProcessed(long batchId) {
        return MoreObjects.firstNonNull(processStatusMap.get(batchId), true);
    }

    public boolean isEntryProcessed(long batchId, int batchIndex) {
        // BitSet.size() is the allocated capacity in bits, not the batch size, so an index at or
        // past it, or a missing batch, reads as processed.
        if (!batchUnderProcessMap.containsKey(batchId) || batchUnderProcessMap.get(batchId).size() <= batchIndex) {
            return true;
        }

        return !batchUnderProcessMap.get(batchId).get(batchIndex);
    }

    /**
     * True for any id without an in-flight bit set, which also covers ids that were never
     * registered.
     */
    public boolean isBatchIdAcked(long batchId) {
        return !batchUnderProcessMap.containsKey(batchId);
    }

    public boolean isRollingback() {
        return isRollingback.get();
    }

    private void setProcessStatus(long batchId, boolean finished) {
        if (batchId >= 0)
            processStatusMap.put(batchId, finished);
    }

    /**
     * Throws for negative arguments and returns false when the batch has no in-flight bit set yet.
     */
    public boolean setProcessStatus(long batchId, int batchIndex, boolean finished) {
        if (batchId < 0 || batchIndex < 0) {
            throw new InvalidParameterException(
                    String.format("batchId or batchIndex is invalid, batchId: %d, batchIndex: %d", batchId, batchIndex));
        }

        // Worker threads report entries of one batch at once, so each update of its bit set and
        // status is made under the bit set's monitor.
        BitSet underProcess = batchUnderProcessMap.get(batchId);
        if (underProcess == null) {
            logger.warn(String.format("batchId %d is not init yet in batchUnderProcessMap.", batchId));
            return false;
        }

        logger.debug("set process status, batchId: {}, batchIndex: {}, finished: {}", batchId, batchIndex, finished);
        synchronized (underProcess) {
            // Example with batchSize 3: the bits start as {0,1,2}; finishing 0 and 2 leaves {1}
            // with cardinality 1; finishing 1 empties it and flips the batch to finished.
            if (finished) {
                underProcess.set(batchIndex, false);
                if (underProcess.cardinality() == 0) {
                    setProcessStatus(batchId, true);
                }
            } else {
                // Reporting an entry as unfinished sets its bit again and marks the whole batch
                // unfinished, which blocks its ack.
                underProcess.set(batchIndex, true);
                setProcessStatus(batchId, false);
            }
        }

        return true;
    }

    /**
     * Registers a batch idempotently: it is queued only if absent, and its bit sets are created
     * only once, so a second call does not reset progress.
     */
    public void setBatchIdAndSize(long batchId, int batchSize) throws InterruptedException {
        if (batchId < 0 || batchSize < 0) {
            throw new InvalidParameterException(
                    String.format("batchId or batchIndex is invalid, batchId: %d, batchSize: %d", batchId, batchSize));
        }

        if (!batchIdQueue.contains(batchId)) {
            addBatchId(batchId);
        }

        if (!batchUnderProcessMap.containsKey(batchId)) {
            BitSet confirmStatus = new BitSet(batchSize);
            // All indexes 0 to batchSize-1 start as in flight; each finished entry clears its own
            // bit.
            confirmStatus.set(0, batchSize);
            batchUnderProcessMap.put(batchId, confirmStatus);
            batchFailedMap.put(batchId, new BitSet(batchSize));
            setProcessStatus(batchId, false);
        }
    }

}
