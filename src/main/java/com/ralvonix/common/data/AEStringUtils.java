package com.ralvonix.common.data;

public class AEStringUtils {

    /**
     * True for null, "" and text of white space only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
