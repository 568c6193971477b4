/*
 * Defines the settings key string "online" shared by setting code.
 */
package com.ixlerio.radio.setting;

public interface ISettingConstants {
    String KEY_ONLINE = "online";
}
