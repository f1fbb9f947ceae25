/*
 * Tests both batch managers against a fake connector that hands out queued messages and records
 * every ack and rollback.
 */
package com.ixtavan.databus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.otter.canal.protocol.Message;
import com.ixtavan.databus.app.benchmark.MockCanalConnector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BatchManagementTest {

    /**
     * getWithoutAck returns the queued messages, then batch id -1; rollback() without an id is
     * recorded as -1, so tests can tell it from rollback(id).
     */
    static class Connector extends MockCanalConnector {
        final Queue<Message> messages = new ConcurrentLinkedQueue<>();
        final List<Long> acks = new CopyOnWriteArrayList<>();
        final List<Long> rollbacks = new CopyOnWriteArrayList<>();

        Connector(Message... messages) {
            this.messages.addAll(Arrays.asList(messages));
        }

        public Message getWithoutAck(int batchSize) {
            Message message = messages.poll();
            return message == null ? new Message(-1) : message;
        }

        public void ack(long batchId) { acks.add(batchId); }
        public void rollback(long batchId) { rollbacks.add(batchId); }
        public void rollback() { rollbacks.add(-1L); }
    }

    @Test
    public void slidingWindowAcksInOrderAndRollsBack() throws Exception {
        // Batch 1 has two entries and batches 2 to 5 have one each. Acks must follow batch order:
        // 2 is done before 1, but nothing is acked until both entries of 1 are, then 1 and 2 go
        // together. 3 follows, while 5 waits behind 4.
        Connector connector = new Connector();
        SlidingWindowBatchManager manager = new SlidingWindowBatchManager(connector, 0, 0);
        manager.registerBatch(1, 2, "u");
        for (long id = 2; id <= 5; id++) {
            manager.registerBatch(id, 1, "u");
        }
        manager.setProcessStatus(2, 0, true);
        manager.setProcessStatus(1, 0, true);
        assertFalse(manager.tryAck(2));
        assertEquals(Collections.emptyList(), connector.acks);
        manager.setProcessStatus(1, 1, true);
        assertFalse(manager.tryAck(1));
        assertEquals(Arrays.asList(1L, 2L), connector.acks);
        manager.setProcessStatus(3, 0, true);
        assertTrue(manager.tryAck(3));
        assertFalse(manager.tryAck(3));
        assertFalse(manager.tryAck(-1));
        manager.setProcessStatus(5, 0, true);
        assertFalse(manager.tryAck(5));
        assertEquals(Arrays.asList(1L, 2L, 3L), connector.acks);

        // A failed entry puts the manager into rollback; the next wait performs a single
        // rollback() and clears the state, and afterwards marking 4 done and retrying 5 acks
        // nothing further.
        manager.setProcessStatus(4, 0, false);
        assertTrue(manager.isRollingback());
        manager.waitForRollbackIfNecessary();
        assertEquals(Arrays.asList(-1L), connector.rollbacks);
        assertFalse(manager.isRollingback());
        manager.setProcessStatus(4, 0, true);
        manager.tryAck(5);
        assertEquals(Arrays.asList(1L, 2L, 3L), connector.acks);
    }

    @Test
    public void batchIdManagementAcksInQueueOrderAndRollsBackOnce() throws Exception {
        // ack(2) is refused while batch 1 is pending, and once 1 is done it acks 1 then 2 in queue
        // order. rollback(5) is accepted once, and waitForRollback then calls rollback(5).
        Connector connector = new Connector();
        BatchIdManagement management = new BatchIdManagement(connector);
        management.setBatchIdAndSize(1, 1);
        management.setBatchIdAndSize(2, 1);
        management.setProcessStatus(2, 0, true);
        assertFalse(management.ack(2));
        assertEquals(Collections.emptyList(), connector.acks);
        management.setProcessStatus(1, 0, true);
        assertTrue(management.ack(2));
        assertEquals(Arrays.asList(1L, 2L), connector.acks);
        assertTrue(management.rollback(5));
        assertFalse(management.rollback(5));
        management.waitForRollback();
        assertEquals(Arrays.asList(5L), connector.rollbacks);
    }

    @Test(timeout = 10000)
    public void batchIdManagementForceAckWaitsForEveryQueuedBatch() throws Exception {
        // forceAckAllBatchId runs on its own thread and must block: after it acks batch 1 the test
        // completes batch 2, and join returns only once 2 is acked too. The daemon flag and the
        // timeout keep a hung call from blocking the run.
        Connector connector = new Connector();
        BatchIdManagement management = new BatchIdManagement(connector);
        management.setBatchIdAndSize(1, 1);
        management.setBatchIdAndSize(2, 1);
        management.setProcessStatus(1, 0, true);
        Thread force = new Thread(() -> {
            try {
                management.forceAckAllBatchId(1);
            } catch (InterruptedException ignored) {
            }
        });
        force.setDaemon(true);
        force.start();
        while (connector.acks.isEmpty()) {
            Thread.sleep(10);
        }
        management.setProcessStatus(2, 0, true);
        force.join();
        assertEquals(Arrays.asList(1L, 2L), connector.acks);
    }
}
