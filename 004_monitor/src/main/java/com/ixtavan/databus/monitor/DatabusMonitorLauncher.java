/*
 * Starts the monitor by loading the Spring context from databus-monitor-spring.xml and registers a
 * JVM shutdown hook that tears it down, keeping the kafkaDispatcher bean in a static field so the
 * hook can reach it.
 */
package com.ixtavan.databus.monitor;

import com.ixtavan.databus.KafkaDispatcher;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DatabusMonitorLauncher {
    private static final Logger logger = LoggerFactory.getLogger(DatabusMonitorLauncher.class);

    private static KafkaDispatcher kafkaDispatcher;

    public static void main(String[] args) {
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:databus-monitor-spring.xml");
        kafkaDispatcher = (KafkaDispatcher) context.getBean("kafkaDispatcher");

        // On JVM shutdown the dispatcher is stopped before the context. The finally block closes
        // the context even when stopping throws, because the return in the catch still runs
        // finally.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                try {
                    logger.info("## stop the databus monitor.");
                    kafkaDispatcher.stop();
                    context.stop();
                } catch (Throwable e) {
                    logger.warn("##something goes wrong when stopping databus monitor:\n{}", ExceptionUtils.getFullStackTrace(e));
                    return;
                } finally {
                    context.close();
                    logger.info("##databus monitor is down.");
                }
            }
        });
    }
}
