/*
 * Tracks fetched batches in a bounded window and acknowledges them to the canal connector strictly
 * oldest first, or rolls them all back after a failure. registerBatch adds a batch with one
 * pending bit per message and blocks while the window is full. setProcessStatus clears or fails
 * bits as messages finish, and tryAck then acks and removes the leading run of fully processed
 * batches, which frees room and wakes blocked producers. Any failure raises the rollback flag, and
 * waitForRollbackIfNecessary waits until no message is still in flight before rolling the
 * connector back and emptying the window. Where both are needed, the plain lock is always taken
 * before the read-write lock.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.client.CanalConnector;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.MoreObjects;

import java.security.InvalidParameterException;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of BatchManagement with sliding window.
 *
 */

public class SlidingWindowBatchManager implements BatchManagement {
    /**
     * Upper bound on how many batches can sit in the map unacked; registerBatch blocks once it is
     * reached.
     */
    private int windowSize;
    /**
     * Age in milliseconds after which checkTimeout warns about the oldest batch; it only logs and
     * removes nothing.
     */
    private int timeoutMillSecond;
    /**
     * Insertion order makes the first key the oldest registered batch, which is always the next
     * one to be acked. The read-write lock guards its structure.
     */
    private Map<Long, BatchInformation> batchInfomationMap;
    /**
     * Starts at -1, below every accepted batch id, so the first tryAck of any id is never taken
     * for a repeat.
     */
    private AtomicLong lastAckedBatchId;
    /**
     * Raised by any failed message and cleared only at the end of rollback.
     */
    private AtomicBoolean isRollingback;
    private ReentrantReadWriteLock readWriteLock;
    private ReentrantReadWriteLock.WriteLock writeLock;
    private ReentrantReadWriteLock.ReadLock readLock;
    /**
     * Paired with notFull so that producers blocked on a full window wake when an ack or rollback
     * removes entries.
     */
    private ReentrantLock lock;
    private Condition notFull;
    private CanalConnector connector;
    private MetricRegistry metrics;
    private Counter queueSize;
    private Meter inBatchs;
    private Meter outBatchs;
    private Meter outMessage;
    private boolean isMetricsEnabled;
    private static final Logger logger = LoggerFactory.getLogger(SlidingWindowBatchManager.class);
    private static final int DEFAULT_WINDOW_SIZE = 1024;
    private static final int DEFAULT_TIMEOUT_MS = 60000;

    public SlidingWindowBatchManager(CanalConnector connector, int windowSize, int timeoutMillSecond) {
        this(connector, windowSize, timeoutMillSecond, null, "default");
    }

    public SlidingWindowBatchManager(CanalConnector connector, int windowSize, int timeoutMillSecond,
            MetricRegistry metrics, String contextName) {
        if (connector == null) {
            throw new NullPointerException("CanalConnector can not be null.");
        }

        this.connector = connector;
        // Zero or negative settings fall back to defaults; for example, windowSize 0 gives 1024
        // and a timeout of -5 gives 60000.
        this.windowSize = windowSize > 0 ? windowSize : DEFAULT_WINDOW_SIZE;
        this.timeoutMillSecond = timeoutMillSecond > 0 ? timeoutMillSecond : DEFAULT_TIMEOUT_MS;
        batchInfomationMap = new LinkedHashMap<Long, BatchInformation>(this.windowSize);
        lastAckedBatchId = new AtomicLong(-1);
        isRollingback = new AtomicBoolean(false);
        readWriteLock = new ReentrantReadWriteLock(false);
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
        lock = new ReentrantLock();
        notFull = lock.newCondition();
        // A null registry disables all metric updates. Otherwise metric names are prefixed with
        // contextName, giving for example "default.batch.size" with the three-argument
        // constructor.
        if (metrics == null) {
            isMetricsEnabled = false;
        } else {
            this.metrics = metrics;
            queueSize = this.metrics.counter(String.format("%s.batch.size", contextName));
            inBatchs = this.metrics.meter(String.format("%s.batch.in", contextName));
            outBatchs = this.metrics.meter(String.format("%s.batch.out", contextName));
            outMessage = this.metrics.meter(String.format("%s.message.out", contextName));
            isMetricsEnabled = true;
        }
    }

    @Override
    public void setConnector(CanalConnector connector) {
        this.connector = connector;
    }

    @Override
    public boolean isRollingback() {
        return isRollingback.get();
    }

    @Override
    public void checkTimeout() {
        BatchInformation firstBatch = null;
        // Only the oldest batch is checked, since batches are acked in order and it has waited
        // longest.
        readLock.lock();
        try {
            if (!batchInfomationMap.isEmpty()) {
                firstBatch = batchInfomationMap.get(batchInfomationMap.keySet().iterator().next());
            }
        } finally {
            readLock.unlock();
        }
        // Age is compared outside the lock; a batch committed at 1000 ms and checked at 62000 ms
        // is 61000 ms old, so it is reported under the default 60000 ms limit.
        if (firstBatch != null
                && (System.currentTimeMillis() - firstBatch.getCommitTimestamp() > timeoutMillSecond)) {
            logger.warn("[Batch-Timeout] Batch {} is committed at {}.", firstBatch.getUuid(),
                    new Date(firstBatch.getCommitTimestamp()));
        }
    }

    @Override
    public void registerBatch(BatchInformation batchInformation) {
        if (batchInformation.getBatchId() == null || batchInformation.getBatchSize() == null) {
            throw new NullPointerException("batchId or batchSize can not be null.");
        }

        long batchId = batchInformation.getBatchId();
        // Negative values are dropped with a warning instead of thrown, while a size of zero is
        // still accepted by this overload.
        if (batchId < 0 || batchInformation.getBatchSize() < 0) {
            logger.warn("batchId {}, batchSize {} will be ignored.", batchId, batchInformation.getBatchSize());
            return;
        }

        if (batchInformation.getCommitTimestamp() == null) {
            batchInformation.setCommitTimestamp(System.currentTimeMillis());
        }

        if (batchInformation.getProcessStatus() == null) {
            // Every message starts pending: a size of 3 sets bits 0, 1 and 2, and setProcessStatus
            // clears them as messages succeed.
            BitSet processStatus = new BitSet(batchInformation.getBatchSize());
            processStatus.set(0, batchInformation.getBatchSize());
            batchInformation.setProcessStatus(processStatus);
        }

        // The failed set starts empty; waitForRollbackIfNecessary compares its count with the
        // pending count.
        if (batchInformation.getFailedStatus() == null) {
            BitSet failedStatus = new BitSet(batchInformation.getBatchSize());
            batchInformation.setFailedStatus(failedStatus);
        }
        lock.lock();
        try {
            // Checked again after each signal, since another waiting producer may have taken the
            // freed room first.
            while (batchInfomationMap.size() >= windowSize) {
                // Logs the oldest unacked batch on each wait, since that batch is what keeps the
                // window full.
                readLock.lock();
                try {
                    Iterator<Long> keyIterator = batchInfomationMap.keySet().iterator();
                    if (keyIterator.hasNext()) {
                        BatchInformation tempBatchInfo = batchInfomationMap.get(keyIterator.next());
                        logger.info(
                                "First unacked batch {},  batchFailedMap: {}, batchUnderProcessMap: {}",
                                tempBatchInfo
                                        .getUuid(),
                                ArrayUtils.toString(MoreObjects.firstNonNull(
                                        tempBatchInfo.getFailedStatus(),
                                        new BitSet()).toLongArray()),
                                ArrayUtils.toString(MoreObjects.firstNonNull(
                                        tempBatchInfo.getProcessStatus(),
                                        new BitSet()).toLongArray()));
                    }
                } finally {
                    readLock.unlock();
                }
                // await releases the lock, which lets ensureProcessedBeAcked or rollback take it,
                // remove entries and signal.
                notFull.await();
            }
            writeLock.lock();
            // A repeated batchId replaces the stored entry but keeps its original position in the
            // LinkedHashMap.
            batchInfomationMap.put(batchInformation.getBatchId(), batchInformation);
            writeLock.unlock();
            if (isMetricsEnabled) {
                queueSize.inc();
                inBatchs.mark();
            }
        } catch (InterruptedException ex) {
            // On interruption the batch is not registered, and the interrupt flag is restored for
            // the caller.
            logger.warn("Be interrupted.");
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void registerBatch(long batchId, int batchSize, String uuid) {
        // Unlike the other overload, this one rejects a batch size of zero. The timestamp and
        // bitsets are left unset so that registerBatch fills them.
        if (batchId < 0 || batchSize <= 0) {
            logger.warn("batchId {}, batchSize {} will be ignored.", batchId, batchSize);
            return;
        }

        BatchInformation batchInformation = new BatchInformation();
        batchInformation.setBatchId(batchId);
        batchInformation.setBatchSize(batchSize);
        batchInformation.setUuid(uuid);
        registerBatch(batchInformation);
    }

    @Override
    public void setProcessStatus(long batchId, int batchIndex, boolean isSuccess) {
        if (batchId < 0 || batchIndex < 0) {
            throw new InvalidParameterException(
                    String.format("batchId or batchIndex is invalid, batchId: %d, batchIndex: %d", batchId,
                            batchIndex));
        }

        // The bitsets are fetched under the read lock but changed after it is released, so each
        // change synchronizes on the bitset itself.
        BitSet processStatus = null;
        BitSet failedStatus = null;
        readLock.lock();
        try {
            if (batchInfomationMap.containsKey(batchId)) {
                logger.debug("set process status, batchId: {}, batchIndex: {}, finished: {}", batchId,
                        batchIndex, isSuccess);
                processStatus = batchInfomationMap.get(batchId).getProcessStatus();
                failedStatus = batchInfomationMap.get(batchId).getFailedStatus();
                if (processStatus == null || failedStatus == null) {
                    logger.warn("batch information does not contains processStatus or failedStatus.");
                    return;
                }
            } else {
                // An id that is absent, such as one already acked or cleared by rollback, is
                // skipped instead of treated as an error.
                logger.warn("batch information map does not contains key {}, will pass it.", batchId);
                return;
            }
        } finally {
            readLock.unlock();
        }
        // Success clears the message's pending bit. For a batch of size 3 where indexes 0, 2 and 1
        // finish in turn, the bits go {1,2}, then {1}, then {}, and the whole batch is marked
        // processed.
        if (isSuccess) {
            synchronized (processStatus) {
                processStatus.set(batchIndex, false);
            }
            if (processStatus.cardinality() == 0) {
                setProcessStatus(batchId, true);
            }
        } else {
            // A failure keeps the bit pending and records it as failed. It also marks the batch
            // unprocessed so tryAck stops before it, and raises the rollback flag.
            synchronized (processStatus) {
                processStatus.set(batchIndex, true);
            }
            synchronized (failedStatus) {
                failedStatus.set(batchIndex, true);
            }
            setProcessStatus(batchId, false);
            isRollingback.set(true);
        }
        // Counted once per reported message whose batch was found, successes and failures alike.
        if (isMetricsEnabled) {
            outMessage.mark();
        }
    }

    @Override
    public boolean isProcessed(long batchId) {
        readLock.lock();
        try {
            // An unknown id counts as processed, since acked and rolled-back batches are removed
            // from the map.
            return batchInfomationMap.containsKey(batchId) ? batchInfomationMap.get(batchId)
                    .getIsProcessed() : true;
        } finally {
            readLock.unlock();
        }

    }

    @Override
    public boolean isProcessed(long batchId, int batchIndex) {
        readLock.lock();
        try {
            // True when the batch is gone, when the index is at or past the bitset length (highest
            // pending bit plus one), or when its bit is clear; with pending bits {0,1} and index 5
            // the result is true.
            return !batchInfomationMap.containsKey(batchId) ||
                    batchInfomationMap.get(batchId).getProcessStatus().length() <= batchIndex ||
                    !batchInfomationMap.get(batchId).getProcessStatus().get(batchIndex);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Only a flag on a stored entry changes, not the map structure, so the read lock is enough
     * here.
     */
    private void setProcessStatus(long batchId, boolean finished) {
        readLock.lock();
        try {
            if (batchId >= 0 && batchInfomationMap.containsKey(batchId)) {
                batchInfomationMap.get(batchId).setIsProcessed(finished);
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean tryAck(long batchId) {
        if (connector == null) {
            throw new NullPointerException("canal connector can not be null.");
        }
        logger.debug("Processing batchId  {}", batchId);
        // A negative id just acks whatever leading batches are done and reports false.
        if (batchId < 0) {
            ensureProcessedBeAcked();
            return false;
        } else if (batchId == lastAckedBatchId.get()) {
            return false;
        } else if (batchId < lastAckedBatchId.get()) {
            logger.warn("tryAck sequence out of order: batchId {},  ackedBatchId {}", batchId,
                    lastAckedBatchId.get());
        }
        // Returns true only when draining stops exactly on this id. If batch 5 is processed and
        // batch 6 is not, tryAck(6) acks 5 and returns false, while tryAck(5) returns true.
        ensureProcessedBeAcked();
        return lastAckedBatchId.get() == batchId;
    }

    /**
     * Acks strictly from the oldest entry and stops at the first batch that is not fully
     * processed, so a finished later batch waits behind an unfinished earlier one.
     */
    private void ensureProcessedBeAcked() {
        if (batchInfomationMap.isEmpty()) {
            return;
        }

        BatchInformation batchInfoToCommitted = null;
        readLock.lock();
        try {
            if (!batchInfomationMap.isEmpty()) {
                long batchIdCommitted = batchInfomationMap.keySet().iterator().next();
                batchInfoToCommitted = batchInfomationMap.get(batchIdCommitted);
            }
        } finally {
            readLock.unlock();
        }
        while (batchInfoToCommitted != null) {
            logger.debug("Preparing tryAck batchId {}", batchInfoToCommitted.getBatchId());
            if (!batchInfoToCommitted.getIsProcessed() ||
                    !batchInfomationMap.containsKey(batchInfoToCommitted.getBatchId())) {
                logger.debug("uuid: {}, bitset: {}", MoreObjects
                        .firstNonNull(batchInfoToCommitted.getUuid(), ""),
                        ArrayUtils.toString(batchInfoToCommitted.getProcessStatus()
                                .toLongArray()));
                break;
            }

            BatchInformation removedBatchInfo = null;
            lock.lock();
            try {
                writeLock.lock();
                try {
                    // Presence is checked again under the write lock, because a concurrent ack or
                    // rollback may have removed the entry since it was read.
                    if (batchInfomationMap.containsKey(batchInfoToCommitted.getBatchId())) {
                        ensureCanalConnectorActive();
                        // The ack is sent before removal, so if it throws, the entry stays in the
                        // window and the exception leaves this loop.
                        connector.ack(batchInfoToCommitted.getBatchId());
                        removedBatchInfo = batchInfomationMap.remove(batchInfoToCommitted
                                .getBatchId());
                        if (isMetricsEnabled) {
                            queueSize.dec();
                            outBatchs.mark();
                        }
                    }
                } finally {
                    writeLock.unlock();
                }

                if (removedBatchInfo != null) {
                    // Wakes producers blocked in registerBatch now that a slot is free.
                    notFull.signalAll();
                    logger.debug("batchId {} is acked.", batchInfoToCommitted.getBatchId());
                    lastAckedBatchId.set(batchInfoToCommitted.getBatchId());
                }
            } finally {
                lock.unlock();
            }

            // Re-reads the new oldest entry; the loop ends when the map is empty.
            readLock.lock();
            try {
                Set<Long> batchIdSet = batchInfomationMap.keySet();
                batchInfoToCommitted = batchIdSet.isEmpty() ? null
                        : batchInfomationMap.get(batchIdSet.iterator().next());
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * Reconnects and resubscribes when the connector reports it is not valid, so the following ack
     * goes over a live session.
     */
    private void ensureCanalConnectorActive() {
        if (connector == null) {
            throw new NullPointerException("CanalConnector can not be null");
        }
        if (!connector.checkValid()) {
            connector.connect();
            connector.subscribe();
        }
    }

    /**
     * Discards every batch in the window at once: the connector rolls back and the map is cleared.
     */
    private void rollback() {
        if (batchInfomationMap.isEmpty()) {
            return;
        }

        readLock.lock();
        try {
            logger.warn("Preparing rollback {}.", batchInfomationMap.get(
                    batchInfomationMap.keySet().iterator().next()).getUuid());
        } finally {
            readLock.unlock();
        }
        lock.lock();
        try {
            writeLock.lock();
            try {
                connector.rollback();
                if (isMetricsEnabled) {
                    // The counter is lowered by the size read before the clear, which would
                    // otherwise be zero.
                    queueSize.dec(batchInfomationMap.size());
                }
                batchInfomationMap.clear();
            } finally {
                writeLock.unlock();
            }
            // Wakes every producer waiting for room, since the whole window is now empty.
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
        isRollingback.set(false);
    }

    @Override
    public void waitForRollbackIfNecessary() throws InterruptedException {
        // Nothing to do unless some message has failed since the last rollback.
        if (!isRollingback.get()) {
            return;
        }
        logger.debug("Waitting for rollback: batchInformationMap: {}", batchInfomationMap);
        boolean finished = false;
        while (finished == false) {
            finished = true;
            readLock.lock();
            try {
                for (long batchId : batchInfomationMap.keySet()) {
                    BatchInformation currentBatchInfo = batchInfomationMap.get(batchId);
                    // A batch is still busy while it is unprocessed and has more pending bits than
                    // failed bits, meaning some message has not reported yet. For a batch of size
                    // 4 where 0 and 2 succeeded, 1 failed and 3 is running, pending {1,3} against
                    // failed {1} keeps the wait going.
                    if (currentBatchInfo.getIsProcessed() == false &&
                            currentBatchInfo.getProcessStatus().cardinality() !=
                                    currentBatchInfo.getFailedStatus().cardinality()) {
                        logger.info(
                                "[waiting for {} rollback] batchFailedMap: {}, batchUnderProcessMap: {}",
                                batchInfomationMap.get(batchId).getUuid(),
                                ArrayUtils.toString(MoreObjects.firstNonNull(
                                        batchInfomationMap.get(batchId).getFailedStatus(),
                                        new BitSet()).toLongArray()),
                                ArrayUtils.toString(MoreObjects.firstNonNull(
                                        batchInfomationMap.get(batchId).getProcessStatus(),
                                        new BitSet()).toLongArray()));
                        finished = false;
                        break;
                    }
                }
            } finally {
                readLock.unlock();
            }
            // Polls every 100 ms instead of waiting on a condition, since setProcessStatus signals
            // nothing.
            if (finished == false) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
        // Rolls back once every remaining message has reported; after that the window is empty and
        // blocked producers can register again.
        if (!batchInfomationMap.isEmpty()) {
            rollback();
        }
    }
}
