/*
 * Base for processors that the dispatcher hands each topic batch to. onChanged drops rows rejected
 * by filter, logs the batch and runs process on a shared executor, returning a Future of
 * ProcessResult. The dispatcher polls that future and, on a false result, calls onChanged again
 * with isNew false. Each such call advances this instance's retry counter until maxRetry is passed
 * and null is returned. Subclasses supply process and may override filter, strictOrder, maxRetry
 * and order.
 */
package com.ixtavan.databus;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcessor implements Processor {
    private static final Logger log = LoggerFactory.getLogger(AbstractProcessor.class);

    /**
     * Outcome of one process run, carrying the processor the dispatcher must call again when
     * success is false.
     */
    public static class ProcessResult {
        public boolean success;
        public Processor processor;

        @ConstructorProperties(value = {"success", "processor"})
        public ProcessResult(boolean success, Processor processor) {
            this.success = success;
            this.processor = processor;
        }
    }
    /**
     * Shared by every subclass instance; the cached pool lets batches of different processors run
     * at the same time.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Strict-order processors all share this one thread, so their batches run one after another in
     * submission order.
     */
    private static ExecutorService singleThreadExecutorService = Executors.newSingleThreadExecutor();

    @Override
    public int maxRetry() {
        return 3;
    }

    protected boolean strictOrder() {
        return false;
    }

    /**
     * Retries of the current batch; there is one counter per instance, shared by whatever batch it
     * is retrying.
     */
    private volatile AtomicInteger retry = new AtomicInteger(0);

    @Override
    public Future<ProcessResult> onChanged(List<ChangedRow> changedRows, boolean isNew, Processor processor) {
        // With the default maxRetry of 3, a new batch sets 0 and retries raise it to 1, 2 and 3
        // and still run. The fourth retry reaches 4 and returns null, which the dispatcher treats
        // as giving up.
        if(isNew) {
            retry.set(0);
        }else if(retry.incrementAndGet() > maxRetry()) {
            log.error("[Kafke processor danger] processor {} has exceed the max retry time {} of process messages {}", this, maxRetry(), changedRows);
            return null;
        }
        List<String> infos = changedRows.parallelStream().map(ChangedRow::basicInfo).collect(Collectors.toList());
        List<ChangedRow> filteredRows = changedRows.stream().filter(row -> filter(row)).collect(Collectors.toList());
        log.info("Changed row infos {}, filtered result {}, processor {}", infos, filteredRows.parallelStream().map(ChangedRow::basicInfo).collect(Collectors.toList()), this.getClass().getName());
        // Nothing left after filtering counts as success without calling process or using an
        // executor.
        if(filteredRows.isEmpty()) {
            return CompletableFuture.completedFuture(new ProcessResult(true, processor));
        }else {
            ExecutorService actualExecutor = strictOrder() ? singleThreadExecutorService : executorService;
            return actualExecutor.submit(() -> {
                try {
                    return new ProcessResult(AbstractProcessor.this.process(filteredRows), processor);
                } catch (Exception e) {
                    // A thrown exception becomes a false result, so the dispatcher retries it like
                    // any other failure.
                    log.error("Error while call processor's process, will return false and retry", e);
                    return new ProcessResult(false, processor);
                }
            });
        }
    }

    protected abstract boolean process(List<ChangedRow> changedRows);

    /**
     * Keeps every row by default; override to drop rows before process sees them.
     */
    protected boolean filter(ChangedRow changedRow) {
        return true;
    }

    @Override
    public int order() {
        return 0;
    }
}
