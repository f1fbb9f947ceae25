/*
 * Detects databus delay with a heartbeat loop. One scheduled job writes a heartbeat for monitor.id
 * through HeartbeatDao, and another compares the current time with the latest heartbeat time that
 * HeartbeatProcessor has accepted. HeartbeatProcessor advances that time only when a changed row
 * with the same id reaches it. A gap of at least the timeout therefore means heartbeats stopped
 * arriving, and the job logs an error and, if mail is switched on, mails the receivers.
 */
package com.ixtavan.databus.monitor.app;

import com.ixtavan.databus.monitor.dao.HeartbeatDao;

import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * databus监控任务
 *
 */
@Component
public class DatabusMonitor {
    /**
     * 用于判断databus是否延迟的超时参数
     */
    @Value("${heartbeat.timeout.millisecond:100000}")
    private int timeout;

    @Autowired
    private HeartbeatProcessor heartbeatProcessor;
    @Autowired
    private HeartbeatDao heartbeatDao;
    @Autowired
    private JavaMailSender mailSender;

    @Value("${monitor.id:1}")
    private int monitorId;
    @Value("${mail.switch:false}")
    private boolean mailSwitch;
    @Value("${env}")
    private String env;
    @Value("${alert.mail_receiver}")
    private String[] receivers;

    private static final Logger logger = LoggerFactory.getLogger(DatabusMonitor.class);

    /**
     * A failed database write is only logged; it shows up later as a growing delay in
     * detectHeartBeat.
     */
    @Scheduled(cron = "${heartbeat.send.cron}")
    public void sendHeartBeat() {
        try {
            heartbeatDao.updateHeartbeat(monitorId);
            logger.info("heartbeat updated successfully.");
        } catch (DataAccessException e) {
            logger.error("Error while update heartbeat. {}", ExceptionUtils.getFullStackTrace(e));
        }
    }

    @Scheduled(cron = "${heartbeat.timeout.detect.cron}")
    public void detectHeartBeat() throws MessagingException {
        Date lastestAckedTime = heartbeatProcessor.getLatestAckedTime();
        // Example with the default timeout of 100000: a last acknowledged time 120000 ms ago gives
        // a delay of 120000, which raises the alert. Every run repeats the alert until a newer
        // heartbeat arrives.
        long delays = new Date().getTime() - lastestAckedTime.getTime();
        if (delays >= timeout) {
            logger.error("No heartbeat since {}, delayed {} ms.", DateFormatUtils.format(lastestAckedTime, "yyyy-MM-dd HH:mm:ss"), delays);
            if (mailSwitch) {
                MimeMessage message = mailSender.createMimeMessage();
                MimeMessageHelper helper = new MimeMessageHelper(message);

                helper.setFrom("alerts@mail.example");
                helper.setTo(receivers);
                helper.setSubject(String.format("[%s] databus delay alert", env));
                helper.setText(String.format("No heartbeat since %s, delayed %d ms.",
                        DateFormatUtils.format(lastestAckedTime, "yyyy-MM-dd HH:mm:ss"), delays));

                mailSender.send(message);
            }
        }
    }
}
