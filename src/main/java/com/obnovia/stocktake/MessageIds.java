/*
 * Holds ten int constants, listed in alphabetical order with values climbing by one from
 * 2131623936 to 2131623945, so each name's position fixes its value: the fifth, new_member, is
 * 2131623936 + 4.
 */
package com.obnovia.stocktake;

public final class MessageIds {

    public static final int baozhuang_done 		= 2131623936;
    public static final int baozhuang_weiman 	= 2131623937;
    public static final int beep 				= 2131623938;
    public static final int ma_yi_shi_yong_qjc 	= 2131623939;
    public static final int new_member 			= 2131623940;
    public static final int new_message 		= 2131623941;
    public static final int new_order 			= 2131623942;
    public static final int scan_code_repeatedly= 2131623943;
    public static final int scan_error 			= 2131623944;
    public static final int shu_liang_yi_man_qjc= 2131623945;
}
