/*
 * Formats strings with one reusable Formatter that writes into its own StringBuilder, which is
 * cleared before each call; on any formatting exception the error is logged and the raw pattern is
 * returned unchanged.
 */
package com.dorbeza.utils;

import java.util.Formatter;

public class FormatterWrapper {

    private StringBuilder buf = new StringBuilder(256);
    private Formatter formatter = new Formatter(buf);

    /**
     * Package-private, so only classes in this package, such as FormatterPool, can create
     * instances.
     */
    FormatterWrapper() {
    }

    public String format(String format, Object... args) {
        try {
            buf.setLength(0);
            formatter.format(format, args);

            return buf.toString();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to format " + format);
            return format;
        }
    }
}
