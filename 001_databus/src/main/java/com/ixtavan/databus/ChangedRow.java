package com.ixtavan.databus;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.Map;

import lombok.Data;

/**
 * One changed row of a canal entry, as the dispatcher hands it to processors; column names are
 * upper-cased.
 */
@Data
public class ChangedRow {
    /**
     * Value of the ID column; null when it is not all digits.
     */
    private Long id;
    private String db;
    private String table;
    private long timestamp;
    /**
     * Kafka offset of the record that carried the row.
     */
    private long offset;
    private CanalEntry.EventType changedType;
    private Map<String, String> oldValue;
    private Map<String, String> newValue;

    /**
     * One-line log summary; id prints as null when the ID column was not all digits.
     */
    public String basicInfo() {
        return db + "." + table + " " + changedType + " id=" + id + " offset=" + offset;
    }
}
