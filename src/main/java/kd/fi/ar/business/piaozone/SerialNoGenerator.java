/*
 * Builds a serial number from the current local time, formatted down to milliseconds, followed by
 * a six-digit counter shared across the process and taken modulo one million.
 */
package kd.fi.ar.business.piaozone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 发票流水号生成器：时间戳 + 进程内递增序号，每次调用都不重复
 */
public class SerialNoGenerator {

    private static final AtomicLong SEQ = new AtomicLong();

    public static String genSerialNo() {
        final String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + String.format("%06d", SEQ.incrementAndGet() % 1000000);
    }
}
