/*
 * Holds shared codes, grouped by prefix: navigation types, home positions, banner position,
 * incentive types and statuses, social task statuses, one error code and menu sides. Most groups
 * count up from 1, while the home positions count up from 2. It also holds the WeChat app id and
 * three mutable upload strings.
 */
package com.wellator.tools;

public class Const {

    public static final int NAV_TYPE_APP = 1;

    public static final int NAV_TYPE_NEWER_MISSION = 2;

    public static final int NAV_TYPE_SET_ACCOUNT = 3;

    public static final int NAV_TYPE_VIEW_WEB = 4;

    public static final int NAV_TYPE_MODULE_ACTION = 5;

    public static final int NAV_TYPE_WEAL = 6;

    public static final int NAV_TYPE_SNS = 7;

    public static final int HOME_POS_RECOMMEND = 2;

    public static final int HOME_POS_GAME = 3;

    public static final int HOME_POS_APP = 4;

    public static final int HOME_POS_RECOMMEND_AND_APP = 5;

    public static final int HOME_POS_RECOMMEND_AND_GAME = 6;

    public static final int HOME_POS_SNS = 7;

    public static final int HOME_POS_RECOMMEND_AND_SNS = 8;

    public static final int BANNER_POS_ALL = 1;

    public static final int INCENTIVE_TYPE_DAY_REG = 1;

    public static final int INCENTIVE_TYPE_DEEP = 2;

    public static final int INCENTIVE_TYPE_FIRST = 3;

    public static final int SNS_DO_STATUS_ENABLE = 1;

    public static final int SNS_DO_STATUS_DONE = 2;

    public static final int SNS_DO_STATUS_FAIL = 3;

    public static final int SNS_DO_STATUS_DOING_CHECKING = 4;

    public static final int INCENTIVE_STATUS_DISABLE = 1;

    public static final int INCENTIVE_STATUS_ENABLE = 2;

    public static final int INCENTIVE_STATUS_STAY = 3;

    public static final int INCENTIVE_STATUS_DOING = 4;

    public static final int INCENTIVE_STATUS_DOING_CHECKING = 5;

    public static final int INCENTIVE_STATUS_DONE = 6;

    public static final int INCENTIVE_STATUS_DONE_DISABLE = 7;

    public static final int ERR_INCENTIVE_TIME = 10003;

    public static final int MENU_POS_LEFT = 1;

    public static final int MENU_POS_RIGHT = 2;

    /**
     * Global uses this value both to create the WeChat API and to register the app.
     */
    public static final String WEI_XIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Not final and never set here, so it and the two upload URLs stay null until other code
     * assigns them.
     */
    public static String TOKEN_UPLOAD;

    public static String URL_UPLOAD;

    public static String URL_UPLOAD_SNS;
}
