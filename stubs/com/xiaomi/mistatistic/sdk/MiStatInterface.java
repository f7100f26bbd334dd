/*
 * Stand-in for Xiaomi's statistics SDK (an analytics service, not rebuilt): each event is
 * recorded as one log line under the tag "MiStat". A page start while a page is open, or a page
 * end with none open, throws IllegalStateException.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Every event here is only logged; the statistics SDK itself stores events and uploads them.
 */
public class MiStatInterface {
    private static String openPage = null;

    private static void record(String event) {
        Log.i("MiStat", event);
    }

    public static void initialize(Context context, String appId, String appKey, String channel) {
        record("initialize " + appId + " " + appKey + " " + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        record("setUploadPolicy " + policy + " " + interval);
    }

    /**
     * No uncaught-exception handler is installed here, unlike the SDK, which records crashes when
     * enabled.
     */
    public static void enableExceptionCatcher(boolean enable) {
        record("enableExceptionCatcher " + enable);
    }

    public static void recordPageStart(Context context, String pageName) {
        if (openPage != null) {
            throw new IllegalStateException("page " + openPage + " has not ended");
        }
        openPage = pageName;
        record("pageStart " + pageName);
    }

    public static void recordPageEnd() {
        if (openPage == null) {
            throw new IllegalStateException("no page has started");
        }
        record("pageEnd " + openPage);
        openPage = null;
    }

    public static void recordCountEvent(String category, String key) {
        recordCountEvent(category, key, null);
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        record("count " + category + " " + key + (params == null ? "" : " " + params));
    }

    public static void recordCalculateEvent(String category, String key, long value) {
        recordCalculateEvent(category, key, value, null);
    }

    public static void recordCalculateEvent(String category, String key, long value, Map<String, String> params) {
        record("calculate " + category + " " + key + " " + value + (params == null ? "" : " " + params));
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
        record("property " + category + " " + key + " " + value);
    }

    public static void recordNumericPropertyEvent(String category, String key, long value) {
        record("property " + category + " " + key + " " + value);
    }
}
