/*
 * Platform key strings that AugPayFactory compares, exactly and case-sensitively, with the key
 * callers pass in. The field name and its string value do not always match, for example OPPO and
 * QIHOO.
 */
package com.talvirex.mobile.pay;

public class PlatformType {

    public static String HUAWEI = "Huawei";
    public static String LENOVO = "Lenovo";
    public static String XIAOMI = "Xiaomi";
    public static String OPPO = "Nearme";
    public static String JIUYAO = "Jiuyao";
    public static String ANZSC = "Anzsc";
    public static String PAOJIAO = "Paojiao";
    public static String GAMEUC = "Gameuc";
    public static String SNAIL = "Woniu";
    public static String GFAN = "Gfan";
    public static String DUOKU = "Duoku";
    public static String TIANYI = "Tianyi";
    public static String HUPU = "Hupu";
    public static String TENCENT = "Tencent";
    public static String EQIWAN = "Eqiwan";
    public static String QIHOO = "Sanll";
    public static String COOLPAD = "Coolpad";
    
}
