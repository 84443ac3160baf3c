/*
 * Mutable holder for one stat entry: type, name, timestamp and value.
 */
package com.garnolia.h5.webview;

public class StatsRecord {

    public int type;

    public String name;

    public long timestamp;

    public double value;
}
