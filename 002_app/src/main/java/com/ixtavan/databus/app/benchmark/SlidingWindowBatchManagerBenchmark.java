/*
 * Times how long a SlidingWindowBatchManager takes to register and acknowledge a fixed number of
 * batches, using two threads that hand batches through a blocking queue. A register thread
 * registers each batch with the manager, pauses, then queues that batch's id and size. A callback
 * thread takes batches off the queue, marks every row processed and attempts an ack after each
 * row. A latch counting two lets the caller wait for both threads before it logs the elapsed time,
 * while the manager reports into a shared metric registry published through SLF4J each second and
 * over JMX.
 */
package com.ixtavan.databus.app.benchmark;

import com.ixtavan.databus.app.BatchInformation;
import com.ixtavan.databus.app.SlidingWindowBatchManager;
import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlidingWindowBatchManagerBenchmark {

    private static final Logger logger = LoggerFactory.getLogger(SlidingWindowBatchManagerBenchmark.class);

    /**
     * Assigned in main before benchmark runs and then handed to the manager, so benchmark depends
     * on main having set it.
     */
    private static MetricRegistry metrics;

    public static void main(String[] args) throws InterruptedException {
        metrics = new MetricRegistry();
        ConsoleReporter.forRegistry(metrics)
                       .convertRatesTo(TimeUnit.SECONDS)
                       .convertDurationsTo(TimeUnit.MILLISECONDS)
                       .build();
        Slf4jReporter slf4jReporter = Slf4jReporter.forRegistry(metrics)
                                                   .outputTo(LoggerFactory.getLogger(Slf4jReporter.class))
                                                   .convertRatesTo(TimeUnit.SECONDS)
                                                   .convertDurationsTo(TimeUnit.MILLISECONDS)
                                                   .build();
        JmxReporter jmxReporter = JmxReporter.forRegistry(metrics).build();

        slf4jReporter.start(1, TimeUnit.SECONDS);
        jmxReporter.start();

        // 1000 batches of 20 rows each, a window of 500 batches and 1 ms per row commit.
        benchmark(1000l, 500, 1, 20);
    }

    private static void benchmark(long batchCount, int windowSize, int commitTime, int batchSize)
                                                                                                 throws InterruptedException {
        long startTimeStamp = System.currentTimeMillis();

        final SlidingWindowBatchManager manager = new SlidingWindowBatchManager(new MockCanalConnector(), windowSize,
                -1, metrics, null);
        final BlockingQueue<BatchInformation> batchQueue = new LinkedBlockingQueue<>();
        // One count per worker thread; each thread counts down once when its loop ends.
        final CountDownLatch latch = new CountDownLatch(2);

        Thread registeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (long i = 0; i < batchCount; i++) {
                    BatchInformation newBatch = new BatchInformation();
                    newBatch.setBatchId(i);
                    newBatch.setBatchSize(batchSize);

                    manager.registerBatch(i, batchSize, UUID.randomUUID().toString());

                    try {
                        // Registration pauses a quarter of a batch's ack time: (1 × 20) >> 2 = 5
                        // ms, while acking a batch takes 20 ms, so the register thread runs ahead
                        // and fills the window.
                        TimeUnit.MILLISECONDS.sleep((commitTime * batchSize) >> 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Queued only after registerBatch returns, so the callback thread never acks
                    // an id the manager has not yet registered.
                    batchQueue.add(newBatch);
                }

                latch.countDown();
            }
        }, "Register Thread");

        Thread callbackThread = new Thread(new AckCallback(manager, batchQueue, latch, batchCount, commitTime),
                "Callback Thread");

        registeThread.start();

        // Gives the register thread a short head start so the queue already holds batches when
        // acking begins.
        TimeUnit.MILLISECONDS.sleep(10);

        callbackThread.start();

        latch.await();

        // Measured from before the manager is built, so setup time is included in the result.
        long costMs = System.currentTimeMillis() - startTimeStamp;
        logger.info("Cost {} ms", costMs);
    }

    private static class AckCallback implements Runnable {

        SlidingWindowBatchManager       manager;
        BlockingQueue<BatchInformation> batchQueue;
        CountDownLatch                  latch;
        int                             commitTime;
        long                            batchCount;

        public AckCallback(SlidingWindowBatchManager manager, BlockingQueue<BatchInformation> batchQueue,
                           CountDownLatch latch, long batchCount, int commitTime){
            this.manager = manager;
            this.batchQueue = batchQueue;
            this.latch = latch;
            this.commitTime = commitTime;
            this.batchCount = batchCount;
        }

        @Override
        public void run() {
            BatchInformation batchInformation = null;

            long count = 0;

            try {
                // take blocks and never returns null, so the loop ends only once batchCount
                // batches have been handled.
                while (count < batchCount && (batchInformation = batchQueue.take()) != null) {
                    Long batchId = batchInformation.getBatchId();
                    Integer batchSize = batchInformation.getBatchSize();

                    // Each row index is marked done and tryAck is called right after it, so one
                    // batch of 20 rows makes 20 ack attempts spread over 20 ms.
                    for (int i = 0; i < batchSize; i++) {
                        manager.setProcessStatus(batchId, i, true);

                        manager.tryAck(batchId);

                        try {
                            TimeUnit.MILLISECONDS.sleep(this.commitTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    count++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reached even after an interrupt, so main's latch.await still returns.
            latch.countDown();
        }
    }
}
