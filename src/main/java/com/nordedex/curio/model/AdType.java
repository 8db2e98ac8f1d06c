/*
 * Ad kinds, each with a fixed int code. fromValue scans every constant for a matching code and
 * returns null when none matches, for example for 7.
 */
package com.nordedex.curio.model;

public enum AdType {
    LINK(0),
    IMAGE(1),
    VIDEO(2),
    VIDEO_REWARD(3);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AdType fromValue(int value) {
        AdType[] values = AdType.values();
        for (AdType adType : values) {
            if (adType.getValue() == value) {
                return adType;
            }
        }
        return null;
    }
}
