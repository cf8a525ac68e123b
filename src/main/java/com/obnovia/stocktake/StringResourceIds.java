/*
 * Holds named int constants in two runs. The first run lists its names in ascending value order.
 * The second, starting at banlichuku, has values that interleave with the first run's and also go
 * past its largest, so neither a field's position nor its run says where its value lies. Each
 * field is a static final int with a literal initializer and so is a compile-time constant: javac
 * copies the number into every class that reads it, and a changed value reaches those classes only
 * when they are recompiled. The same property lets any of them serve as a switch case label.
 */
package com.obnovia.stocktake;

/**
 * Declared final, so no subclass can be made; every field shown is static, so reading one needs no
 * instance.
 */
public final class StringResourceIds {

    /**
     * The 27 names with the abc_ prefix take consecutive values from 2131689480 to 2131689506: the
     * last minus the first is 26, one less than the count, so no value is skipped.
     */
    public static final int abc_action_bar_home_description                    = 2131689480;
    public static final int abc_action_bar_up_description                      = 2131689481;
    public static final int abc_action_menu_overflow_description               = 2131689482;
    public static final int abc_action_mode_done                               = 2131689483;
    public static final int abc_activity_chooser_view_see_all                  = 2131689484;
    public static final int abc_activitychooserview_choose_application         = 2131689485;
    public static final int abc_capital_off                                    = 2131689486;
    public static final int abc_capital_on                                     = 2131689487;
    public static final int abc_menu_alt_shortcut_label                        = 2131689488;
    public static final int abc_menu_ctrl_shortcut_label                       = 2131689489;
    public static final int abc_menu_delete_shortcut_label                     = 2131689490;
    public static final int abc_menu_enter_shortcut_label                      = 2131689491;
    public static final int abc_menu_function_shortcut_label                   = 2131689492;
    public static final int abc_menu_meta_shortcut_label                       = 2131689493;
    public static final int abc_menu_shift_shortcut_label                      = 2131689494;
    public static final int abc_menu_space_shortcut_label                      = 2131689495;
    public static final int abc_menu_sym_shortcut_label                        = 2131689496;
    public static final int abc_prepend_shortcut_label                         = 2131689497;
    public static final int abc_search_hint                                    = 2131689498;
    public static final int abc_searchview_description_clear                   = 2131689499;
    public static final int abc_searchview_description_query                   = 2131689500;
    public static final int abc_searchview_description_search                  = 2131689501;
    public static final int abc_searchview_description_submit                  = 2131689502;
    public static final int abc_searchview_description_voice                   = 2131689503;
    public static final int abc_shareactionprovider_share_with                 = 2131689504;
    public static final int abc_shareactionprovider_share_with_application     = 2131689505;
    public static final int abc_toolbar_collapse_description                   = 2131689506;
    /**
     * After the abc_ run the values jump: app_name is 2131689573, 67 above
     * abc_toolbar_collapse_description, and no constant in this class holds a value in between.
     */
    public static final int app_name                                           = 2131689573;
    /**
     * btn_cannel and btn_ok, at 2131689595 and 2131689596, lie inside the stretch the second run
     * leaves between bianjijiage (2131689587) and bufenyichu (2131689597), so the two runs share
     * one number range rather than occupying separate blocks.
     */
    public static final int btn_cannel                                         = 2131689595;
    public static final int btn_ok                                             = 2131689596;
    /**
     * The fifteen common_google_play_services_ constants run without a break from 2131689648 to
     * 2131689662, and the three common_ names after them continue the count to 2131689665.
     */
    public static final int common_google_play_services_enable_button          = 2131689648;
    public static final int common_google_play_services_enable_text            = 2131689649;
    public static final int common_google_play_services_enable_title           = 2131689650;
    public static final int common_google_play_services_install_button         = 2131689651;
    public static final int common_google_play_services_install_text           = 2131689652;
    public static final int common_google_play_services_install_title          = 2131689653;
    /**
     * The name and its value are split over two lines; the number on the following line belongs to
     * this declaration.
     */
    public static final int common_google_play_services_notification_channel_name
                                                                               = 2131689654;
    public static final int common_google_play_services_notification_ticker    = 2131689655;
    public static final int common_google_play_services_unknown_issue          = 2131689656;
    public static final int common_google_play_services_unsupported_text       = 2131689657;
    public static final int common_google_play_services_update_button          = 2131689658;
    public static final int common_google_play_services_update_text            = 2131689659;
    public static final int common_google_play_services_update_title           = 2131689660;
    public static final int common_google_play_services_updating_text          = 2131689661;
    public static final int common_google_play_services_wear_update_text       = 2131689662;
    public static final int common_open_on_phone                               = 2131689663;
    public static final int common_signin_button_text                          = 2131689664;
    public static final int common_signin_button_text_long                     = 2131689665;
    /**
     * conn_disconnected skips one value: common_signin_button_text_long is 2131689665, and
     * 2131689666 is held by no constant in this class.
     */
    public static final int conn_disconnected                                  = 2131689667;
    /**
     * The five notification names take 2131690045 through 2131690049 back to back.
     */
    public static final int notification_anonymous_message                     = 2131690045;
    public static final int notification_error                                 = 2131690046;
    public static final int notification_message                               = 2131690047;
    public static final int notificationbuyer_message                          = 2131690048;
    public static final int notificationmaller_message                         = 2131690049;
    /**
     * quxiao, at 2131690173, lies between quedingruku (2131690172) and quxiaokmgck (2131690174)
     * from the second run, another place where the two runs interleave.
     */
    public static final int quxiao                                             = 2131690173;
    public static final int search_menu_title                                  = 2131690236;
    /**
     * At 2131690302 this is the largest value in the first run; several constants of the second
     * run lie above it, such as zuotian_hhmm at 2131690535.
     */
    public static final int status_bar_notification_info_overflow              = 2131690302;

    /**
     * The second run begins here at 2131689579; its fields are indented with tabs and, unlike the
     * first run, are not sorted by value throughout, so a field's place in this list says nothing
     * certain about its value.
     */
    public static final int 	banlichuku 												= 2131689579;
    public static final int 	banliruku 												= 2131689580;
    public static final int 	baocun 													= 2131689581;
    public static final int 	baocunchuku 											= 2131689582;
    public static final int 	baocunruku 												= 2131689583;
    public static final int 	beizhu 													= 2131689584;
    public static final int 	bianhaom 												= 2131689585;
    public static final int 	bianjicaigoudan 										= 2131689586;
    public static final int 	bianjijiage 											= 2131689587;
    public static final int 	bufenyichu 												= 2131689597;
    public static final int 	bufenyiru 												= 2131689598;
    /**
     * caigouguanli starts at 2131689601, three above bufenyiru (2131689598); 2131689599 and
     * 2131689600 belong to no constant in this class.
     */
    public static final int 	caigouguanli 											= 2131689601;
    public static final int 	caigouliebiao 											= 2131689602;
    public static final int 	caigoulishi 											= 2131689603;
    public static final int 	caigoushangpin 											= 2131689604;
    public static final int 	caigoutuihuo 											= 2131689605;
    public static final int 	caigouxiangqing 										= 2131689606;
    public static final int 	canyupandian 											= 2131689616;
    public static final int 	chaxunfangweima 										= 2131689629;
    public static final int 	chuangjianshijian 										= 2131689632;
    public static final int 	chuku 													= 2131689633;
    public static final int 	chukucangkum 											= 2131689634;
    public static final int 	chukuleixing 											= 2131689635;
    public static final int 	chukuleixingm 											= 2131689636;
    public static final int 	chukushangpin 											= 2131689637;
    public static final int 	chukushuliang  											= 2131689638;
    public static final int 	chukushuliangk  										= 2131689639;
    /**
     * cpbzgl jumps from chukushuliangk's 2131689639 to 2131689684; part of the range in between is
     * taken by the first run's common_ constants and conn_disconnected, from 2131689648 to
     * 2131689667.
     */
    public static final int 	cpbzgl  												= 2131689684;
    public static final int 	cyjhpd  												= 2131689703;
    public static final int 	daichucangkum  											= 2131689705;
    public static final int 	daichuk  												= 2131689706;
    public static final int 	daichuku  												= 2131689707;
    public static final int 	daichukudanxiangqing  									= 2131689708;
    public static final int 	daichukukbik  											= 2131689709;
    public static final int 	dairucangkum  											= 2131689710;
    public static final int 	dairuk  												= 2131689711;
    public static final int 	dairuku  												= 2131689712;
    /**
     * qitachuku and qitaruku, at 2131690158 and 2131690159, are listed between dairuku
     * (2131689712) and dairukudanxiangqing (2131689713) although their values are 446 higher; by
     * value they sit beside qingkong (2131690157) and qsmhsstjsp (2131690160).
     */
    public static final int 	qitachuku  												= 2131690158;
    public static final int 	qitaruku  												= 2131690159;
    public static final int 	dairukudanxiangqing  									= 2131689713;
    public static final int 	dairukukbik  											= 2131689714;
    public static final int 	danhaom  												= 2131689715;
    public static final int 	danjiak  												= 2131689716;
    public static final int 	danjuriqim  											= 2131689717;
    public static final int 	danweim  												= 2131689718;
    public static final int 	dayinjiaqian  											= 2131689723;
    public static final int 	diaobohhshuliang  										= 2131689756;
    public static final int 	diaobolishi  											= 2131689757;
    public static final int 	diaoboshangpin  										= 2131689758;
    public static final int 	diaorucangku  											= 2131689759;
    public static final int 	dnhtpldy  												= 2131689763;
    public static final int 	gljhpchm  												= 2131689795;
    public static final int 	gongyingshangm  										= 2131689796;
    public static final int 	guanliandanhaom  										= 2131689832;
    public static final int 	guigem  												= 2131689835;
    public static final int 	jihuabianhaom  											= 2131689906;
    public static final int 	jingshouren  											= 2131689909;
    /**
     * This stretch is out of value order: jxcxkscank (2131689914) comes before jintian_hhmm
     * (2131689910), and jixusaomiaokscank (2131689911) follows two larger values, mmyueddri_hhmm
     * (2131689976) and nian_yue_ri_shi_fen (2131690000).
     */
    public static final int 	jxcxkscank  											= 2131689914;
    public static final int 	jintian_hhmm  											= 2131689910;
    public static final int 	mmyueddri_hhmm  										= 2131689976;
    public static final int 	nian_yue_ri_shi_fen  									= 2131690000;
    public static final int 	jixusaomiaokscank  										= 2131689911;
    public static final int 	kcjzsjm  												= 2131689915;
    public static final int 	kehum  													= 2131689916;
    public static final int 	kuaijiegaijia  											= 2131689919;
    public static final int 	kucunhtiaozheng  										= 2131689921;
    public static final int 	kucunm  												= 2131689922;
    public static final int 	lingshoujiam  											= 2131689930;
    public static final int 	pandianchangkum  										= 2131690103;
    public static final int 	pandianhkucun  											= 2131690104;
    public static final int 	pandianshangpin  										= 2131690105;
    public static final int 	pdjhsj  												= 2131690113;
    /**
     * The nine permission_name_ constants run consecutively from 2131690114 to 2131690122,
     * directly after pdjhsj at 2131690113.
     */
    public static final int 	permission_name_calendar  								= 2131690114;
    public static final int 	permission_name_camera  								= 2131690115;
    public static final int 	permission_name_contacts  								= 2131690116;
    public static final int 	permission_name_location  								= 2131690117;
    public static final int 	permission_name_microphone  							= 2131690118;
    public static final int 	permission_name_phone  									= 2131690119;
    public static final int 	permission_name_sensors  								= 2131690120;
    public static final int 	permission_name_sms  									= 2131690121;
    public static final int 	permission_name_storage  								= 2131690122;
    public static final int 	pichi  													= 2131690124;
    public static final int 	piliangdayin  											= 2131690126;
    public static final int 	pldyjq  												= 2131690129;
    public static final int 	qingkong  												= 2131690157;
    public static final int 	quanbu  												= 2131690162;
    public static final int 	quanbushangpin  										= 2131690163;
    public static final int 	quanbuweichu  											= 2131690164;
    public static final int 	quanbuweiru  											= 2131690165;
    public static final int 	quanbuyichu  											= 2131690166;
    public static final int 	quanbuyiru  											= 2131690167;
    public static final int 	quanxuan  												= 2131690168;
    public static final int 	queding  												= 2131690169;
    public static final int 	quedingkokk  											= 2131690171;
    public static final int 	quedingruku  											= 2131690172;
    public static final int 	quxiaokmgck  											= 2131690174;
    public static final int 	qxxzgys  												= 2131690176;
    public static final int 	ruku  													= 2131690191;
    public static final int 	rukucangkum  											= 2131690192;
    public static final int 	rukuleixingm  											= 2131690193;
    public static final int 	rukushangpin  											= 2131690194;
    public static final int 	rukushuliang  											= 2131690195;
    public static final int 	rukushuliangk  											= 2131690196;
    public static final int 	saomachuku  											= 2131690220;
    public static final int 	saomagaijia  											= 2131690221;
    public static final int 	saomaruku  												= 2131690222;
    public static final int 	shanchu  												= 2131690255;
    public static final int 	shangchuan  											= 2131690256;
    public static final int 	shangpinchaxun  										= 2131690257;
    public static final int 	shijishuliangm  										= 2131690283;
    public static final int 	shiyongliucheng  										= 2131690284;
    public static final int 	shuliangk  												= 2131690285;
    public static final int 	smhhsssp  												= 2131690287;
    public static final int 	smhxzsp  												= 2131690288;
    public static final int 	sousuokehu  											= 2131690291;
    /**
     * srspbhhtm (2131690294) and ssspxq (2131690297) are neighbours in the list, but srzhhmchsjh
     * at the end of the class holds 2131690295, which lies between them.
     */
    public static final int 	srspbhhtm  												= 2131690294;
    public static final int 	ssspxq  												= 2131690297;
    public static final int 	tiaomam  												= 2131690395;
    public static final int 	tiaoxingmam  											= 2131690396;
    public static final int 	txbzxx  												= 2131690420;
    /**
     * The wancheng names and wanglaidanweim run from 2131690472 to 2131690477, and the next listed
     * value, xinzengcaigou, is 2131690487; wzdgsp, listed near the end of the class, holds
     * 2131690485 inside that stretch.
     */
    public static final int 	wanchengchuku  											= 2131690472;
    public static final int 	wanchenggaijia  										= 2131690473;
    public static final int 	wanchenghhdiaobo  										= 2131690474;
    public static final int 	wanchengkokk  											= 2131690475;
    public static final int 	wanchengruku  											= 2131690476;
    public static final int 	wanglaidanweim  										= 2131690477;
    public static final int 	xinzengcaigou  											= 2131690487;
    public static final int 	xinzengdiaobo  											= 2131690488;
    public static final int 	xinzengpandian  										= 2131690489;
    public static final int 	xuanze  												= 2131690496;
    public static final int 	xuanzeshangpin  										= 2131690497;
    public static final int 	xzgys  													= 2131690506;
    public static final int 	xzpdd  													= 2131690507;
    public static final int 	xzwldw  												= 2131690512;
    public static final int 	ycbzpdndsp  											= 2131690515;
    public static final int 	yiruk  													= 2131690519;
    public static final int 	zdybz  													= 2131690524;
    public static final int 	zhidanrenm  											= 2131690528;
    public static final int 	zhidanshijianm  										= 2131690529;
    public static final int 	zhongjim  												= 2131690530;
    public static final int 	zongek  												= 2131690534;
    public static final int 	zuotian_hhmm  											= 2131690535;
    /**
     * From here to the end the order is unsorted. xzqtckd through xzrkd rise from 2131690508 to
     * 2131690510, but xzcksp drops to 2131690504 and xzckd to 2131690503, and qxzyf, qxzrksp and
     * qxzcksp descend through 2131690180, 2131690178 and 2131690177. Several of these tail values
     * lie between two neighbouring entries of the sorted stretch above, for instance xzqtckd
     * through xzrksp between xzpdd (2131690507) and xzwldw (2131690512).
     */
    public static final int 	xzqtckd  												= 2131690508;
    public static final int 	xzqtrkd  												= 2131690509;
    public static final int 	xzrkd  													= 2131690510;
    public static final int 	xzcksp  												= 2131690504;
    public static final int 	xzrksp  												= 2131690511;
    public static final int 	xzckd  													= 2131690503;
    public static final int 	wzdgsp  												= 2131690485;
    public static final int 	qxzyf  													= 2131690180;
    public static final int 	qxzrksp  												= 2131690178;
    public static final int 	qxzcksp  												= 2131690177;
    /**
     * zhangmianshuliangm, at 2131690527, lies between zdybz (2131690524) and zhidanrenm
     * (2131690528) by value, while yixuan_zhong (2131690520) and yichuk (2131690516) after it fall
     * back below both.
     */
    public static final int 	zhangmianshuliangm  									= 2131690527;
    public static final int 	yixuan_zhong  											= 2131690520;
    public static final int 	yichuk  												= 2131690516;
    /**
     * qsmhsstjsp, at 2131690160, follows qitaruku's 2131690159 by value although the two are
     * listed far apart.
     */
    public static final int 	qsmhsstjsp  											= 2131690160;
    public static final int 	srzhhmchsjh  											= 2131690295;
    /**
     * quedingchuku takes 2131690170, the value between queding (2131690169) and quedingkokk
     * (2131690171), which are adjacent in the list above.
     */
    public static final int 	quedingchuku  											= 2131690170;

}
