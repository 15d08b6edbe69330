package com.garnodor.zendator.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 날짜 유틸 클래스
 *
 */
public class DateTimeUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DateTimeUtil() {
    }

    /**
     * 현재 날에 해당하는 숫자를 반환
     *
     * @return 현재의 '일(day)' 숫자
     */
    public static int getDay() {
        return getNumberByPattern("dd");
    }

    /**
     * 현재 년도에 해당하는 숫자를 반환
     *
     * @return 현재의 '년(year)' 숫자
     */
    public static int getYear() {
        return getNumberByPattern("yyyy");
    }

    /**
     * 현재 월에 해당하는 숫자를 반환
     *
     * @return 현재의 '월(month)' 숫자
     */
    public static int getMonth() {
        return getNumberByPattern("MM");
    }

    /**
     * 시/분 숫자를 반환
     *
     * @return 시/분 형식의 시각 숫자
     */
    public static int getHourMin() {
        return getNumberByPattern("HHmm");
    }

    public static int getHour() {
        return getNumberByPattern("HH");
    }

    public static int getMin() {
        return getNumberByPattern("mm");
    }

    /**
     * 전달된 패턴에 해당하는 숫자를 반환(날짜 기준 'Locale.KOREA'인 경우로 지정)
     *
     * @param pattern 전달할 패턴값
     * @return 전달된 패턴에 해당하는 숫자값
     */
    public static int getNumberByPattern(String pattern) {
        // Leading zeros are lost in parsing, e.g. "HHmm" at 09:05 formats "0905" and returns 905.
        // The pattern must yield digits only or parsing throws. Locale.KOREA affects only names;
        // the time zone is the JVM default. Each call reads the clock separately.
        return Integer.parseInt(new SimpleDateFormat(pattern, Locale.KOREA).format(new Date()));
    }

    /**
     * 전달된 패턴에 해당하는 숫자를 반환(날짜 기준 'Locale.KOREA'인 경우로 지정)
     *
     * @param pattern 전달할 패턴값
     * @return 전달된 패턴에 해당하는 숫자값
     */
    public static long getLongNumberByPattern(String pattern) {
        // Use this for longer patterns such as "yyyyMMddHHmmss", whose 14 digits exceed the int
        // range.
        return Long.parseLong(new SimpleDateFormat(pattern, Locale.KOREA).format(new Date()));
    }

    /**
     * 현재 날짜값을 기준으로 yyyyMMdd 패턴으로 문자열 반환
     */
    public static String getShortDateString() {
        return getFormatString("yyyyMMdd");
    }

    /**
     * 전달된 패턴에 해당하는 문자열을 반환(date 시스템 전체 시간 지역 기준)
     *
     * @param pattern 전달할 패턴
     * @return 전달된 패턴에 해당하는 문자열 날짜값
     */
    public static String getFormatString(String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }
}
