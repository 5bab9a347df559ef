package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the outside date utility: the current time as yyyy-MM-dd HH:mm:ss.
 */
public class TimeUtil {

    public static String getSysTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
