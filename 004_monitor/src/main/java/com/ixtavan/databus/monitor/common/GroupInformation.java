package com.ixtavan.databus.monitor.common;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Committed and log-end offset of one partition that a consumer group reads; offsets not known
 * yet are null.
 */
@Data
@Accessors(chain = true)
public class GroupInformation {
    private String group;
    private String topic;
    private Integer partition;
    private Long currentOffset;
    private Long logEndOffset;
    private long lag;
}
