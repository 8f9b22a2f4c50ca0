/*
 * Null-tolerant static helpers for UTF-8 conversion, blank checks with defaults, and converting
 * between maps and JSON strings through Json.
 */
package com.sap.xsa.core.instancemanager.util;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SMStringUtil {

    public final static Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Both null and an empty array give "".
     */
    public static String getUTF8String(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        } else {
            return new String(data, UTF8_CHARSET);
        }
    }

    /**
     * Both null and "" give a new zero-length array.
     */
    public static byte[] getUTF8Bytes(String s) {
        if (s == null || s.isEmpty()) {
            return new byte[0];
        } else {
            return s.getBytes(UTF8_CHARSET);
        }
    }

    /**
     * True for null, "" and whitespace-only input such as "  ", since trim drops leading and
     * trailing characters up to U+0020.
     */
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s) || s.trim().isEmpty();
    }

    public static boolean stringEquals(String s1, String s2) {
        return StringUtils.equals(s1, s2);
    }

    public static boolean stringEqualsIgnoreCase(String s1, String s2) {
        return StringUtils.equalsIgnoreCase(s1, s2);
    }

    /**
     * A whitespace-only value also counts as empty and is replaced.
     */
    public static String nonEmpty(String value, String defaultValue) {
        if (isEmpty(value)) {
            return defaultValue;
        }

        return value;
    }

    public static String nonEmpty(String value) {
        return nonEmpty(value, "<unset>");
    }

    public static String asJson(Map<String, ?> metadata) {
        if (metadata == null) {
            return null;
        }
        return Json.fromObject(metadata).toString();
    }

    /**
     * The lookup through the raw Map.class is unchecked; null input returns null without parsing.
     */
    public static Map<String, Object> asMap(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        return Json.fromString(jsonString).getAs(Map.class);
    }
    
    
}
