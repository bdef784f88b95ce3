/*
 * Holds statistics event keys and their action values; both activities log page entry by mapping a
 * page name to ENTER.
 */
package com.pd.ScreenRecording.constants;

public class UMConstants {
    public static final String PAGES_NUM = "pages_num";
    public static final String FUNCTION_NUM = "function_num";
    public static final String ENTER = "进入";
    public static final String CLICK = "点击";
    public static final String OPEN = "开启";
    public static final String CLOSE = "关闭";
}
