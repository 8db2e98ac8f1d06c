package com.nordedex.curio.ui;

/**
 * The bottom navigation tabs; value is the item's index in the bottom menu.
 */
public enum TabBar {
    ADS_ONLINE(0),
    PROFILE(1),
    STORE(2);

    private final int value;

    TabBar(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
