/*
 * Plain holder of one setting's metadata, with public fields that nothing checks, so defaultValue
 * and min must match the Java type the type code names.
 */
package com.dorbefen.locationmanager.settings;

/**
 * Describes one setting that Config reads, stores and transforms.
 */
public class SettingDef {
    /** 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray */
    public int type;
    public String key;
    public Object defaultValue;
    /** Name of a Config method applied to the value, or null */
    public String transform;
    /** Lowest value allowed, or null */
    public Object min;
    public boolean persistOnly;
    /** Kept when already stored instead of being reset to the default */
    public boolean priority;
}
