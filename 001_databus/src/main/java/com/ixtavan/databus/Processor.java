package com.ixtavan.databus;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Contract between the dispatcher and a handler bound to one topic.
 */
public interface Processor {
    /**
     * 绑定的topic
     */
    public String topic();

    /**
     * 允许的最大失败重试次数
     */
    public int maxRetry();

    /**
     * 具体相应逻辑处理
     * @param changedRows 变化行
     * @param isNew 是否新消息，对于需要重试的消息，需要将此参数设为false
     * @param processor 处理器
     * @return 处理结果，超过最大重试次数时可能为null
     */
    public Future<AbstractProcessor.ProcessResult> onChanged(List<ChangedRow> changedRows, boolean isNew, Processor processor);

    /**
     * 优先级，值小的先调用
     */
    public int order();
}
