/*
 * Consumes rows from the heartbeat topic and records the newest heartbeat time seen for this
 * monitor, which DatabusMonitor reads to detect delay. Only inserts and updates whose id matches
 * monitor.id are timed, using their update_time, and a lag above half the timeout is logged as a
 * warning.
 */
package com.ixtavan.databus.monitor.app;

import com.ixtavan.databus.AbstractProcessor;
import com.ixtavan.databus.ChangedRow;
import com.ixtavan.databus.utils.DatabusUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 心跳监控任务
 *
 */
@Component
public class HeartbeatProcessor extends AbstractProcessor {

    private static final Logger logger = LoggerFactory.getLogger(HeartbeatProcessor.class);

    // 可能由于线程可见现象
    private static volatile Date latestAckedTime = new Date();

    @Value("${heartbeat.timeout.millisecond:100000}")
    private int timeout;

    @Value("${monitor.id:1}")
    private long monitorId;

    @Value("${monitor.heartbeat.topic}")
    private String heartbeatTopic;

    public static final String DEFAULT_HEARTBEAT_TOPIC = "cdb.databus_monitor_heartbeat";

    @Override
    protected boolean process(List<ChangedRow> changedRows) {
        long lag;

        for (ChangedRow row : changedRows) {
            switch (row.getChangedType()) {
                case UPDATE:
                case INSERT:
                    if (DatabusUtils.getLong(row.getNewValue(), "id") == monitorId) {
                        try {
                            Date updateTime = DatabusUtils.getDate(row.getNewValue(), "update_time");
                            if (updateTime == null) {
                                continue;
                            }
                            lag = new Date().getTime() - updateTime.getTime();
                            // With the default timeout of 100000 the warning level is 50000 ms. A
                            // row 60000 ms old is logged as a warning but still advances the
                            // acknowledged time.
                            if (lag > timeout / 2) {
                                logger.warn("Got heartbeat, delayed {} ms, surpass warning level.", lag);
                            } else {
                                logger.info("Got heartbeat, delayed {} ms", lag);
                            }
                            // Only newer times are kept, so a replayed older row cannot move the
                            // acknowledged time back.
                            if (updateTime.after(latestAckedTime)) {
                                latestAckedTime = updateTime;
                            }
                        } catch (ParseException e) {
                            logger.error("Error while parse date from database ", e);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Returns true for every batch, whatever its rows held.
        return true;
    }

    @Override
    public String topic() {
        // An empty monitor.heartbeat.topic falls back to the default topic.
        return StringUtils.isEmpty(heartbeatTopic) ? DEFAULT_HEARTBEAT_TOPIC : heartbeatTopic;
    }

    public Date getLatestAckedTime() {
        return latestAckedTime;
    }

    @Override
    protected boolean filter(ChangedRow changedRow) {
        return true;
    }

}
