/*
 * Lombok's @Data generates accessors, equals, hashCode and toString for these nine nullable
 * fields.
 */
package com.ixtavan.databus.app;

import lombok.Data;

@Data
public class TableColumnChange {
    private Integer appType;
    private String databaseName;
    private String tableName;
    private Long recordId;
    private Integer eventType;
    private String beforeRecord;
    private String afterRecord;
    private Long pos;
    private String logfile;

}
