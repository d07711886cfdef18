package com.belmeno.tgpa.bgdownload;

import com.belmeno.mgpa.toolkit.util.StringUtil;

/** 控制角色 */
@Keep
public enum CtrlRole {
    /** 无控制权 */
    NONE("none"),

    /** rom 控制 */
    ROM("rom"),

    /** self 控制 */
    MYSELF("tgpa"),

    /** 游戏控制 */
    GAME("game");

    String value;

    CtrlRole(String val) {
        this.value = val;
    }

    /**
     * 字符串转 {@link CtrlRole}
     *
     * @param key key
     * @return {@link CtrlRole}
     */
    public static CtrlRole toCtrlRole(String key) {
        if (StringUtil.isEmpty(key)) {
            return NONE;
        }
        // Matching uses the exact lowercase value; any other key, including "none", gives NONE.
        switch (key) {
            case "game":
                return GAME;
            case "tgpa":
                return MYSELF;
            case "rom":
                return ROM;
            default:
                return NONE;
        }
    }

    /**
     * 判断优先级是否大于等于参数
     *
     * @param ctrlRole {@link CtrlRole}
     * @return this 是否大于等于参数
     */
    public boolean isHigherOrEqualPriority(CtrlRole ctrlRole) {
        // Priority follows declaration order, NONE < ROM < MYSELF < GAME, so reordering the
        // constants changes it. Equal roles pass.
        return this.ordinal() >= ctrlRole.ordinal();
    }
}
