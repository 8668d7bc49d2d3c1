package com.player.panoplayer;

/**
 * 播放器参数的类别, each matching an ijkplayer option category.
 */
public enum OptionType {
    /**
     * OptionValue.optionType names which of these categories its key belongs to.
     */
    OPT_CATEGORY_FORMAT,
    OPT_CATEGORY_CODEC,
    OPT_CATEGORY_SWS,
    OPT_CATEGORY_PLAYER,
}
