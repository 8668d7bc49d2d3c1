package com.player.panoplayer;

import android.text.TextUtils;

/**
 * 播放器参数: one option handed to the video player, e.g. (OPT_CATEGORY_CODEC, "hw_decoder",
 * "false").
 */
public class OptionValue {

    public OptionType optionType;
    public String key;
    public String value;
    /**
     * How the player passes value on: String.class as text, Long.class parsed as a number.
     */
    public Class<?> optionValueType;

    public OptionValue(OptionType optionType, String key, String value) {
        this.optionType = optionType;
        this.key = key;
        this.value = value;
        this.optionValueType = String.class;
    }

    /**
     * False if any field is null or key is empty; an empty value string still passes.
     */
    public boolean isValidate() {
        return optionType != null && !TextUtils.isEmpty(key) && value != null && optionValueType != null;
    }
}
