package com.ixtavan.databus.app.benchmark;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.protocol.Message;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a canal server connection, for the benchmark: nothing is behind it, every call
 * succeeds, acks and rollbacks of any batch are accepted and fetches return an empty batch.
 */
public class MockCanalConnector implements CanalConnector {

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean checkValid() {
        return true;
    }

    @Override
    public void subscribe(String filter) {
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public Message get(int batchSize) {
        // Id -1 is what CanalClient treats as an empty fetch, so a client on this connector only
        // sleeps and polls.
        return new Message(-1);
    }

    @Override
    public Message get(int batchSize, Long timeout, TimeUnit unit) {
        return new Message(-1);
    }

    /**
     * Subclasses override this and the ack and rollback methods to feed and record batches.
     */
    @Override
    public Message getWithoutAck(int batchSize) {
        return new Message(-1);
    }

    @Override
    public Message getWithoutAck(int batchSize, Long timeout, TimeUnit unit) {
        return new Message(-1);
    }

    @Override
    public void ack(long batchId) {
    }

    @Override
    public void rollback(long batchId) {
    }

    @Override
    public void rollback() {
    }
}
