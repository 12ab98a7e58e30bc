package com.zennerix.openlog.sdk;

/**
 * OpenLog的产品，name为参数"p"的值
 */
public enum Production {
    /**
     * 盘古
     */
    PANGU("pangu"),
    /**
     * SDK
     */
    SDK("sdk"),
    /**
     * Love Link 长链
     */
    LOVE_LINK("lovelink"),
    /**
     * Zjz
     */
    ZJZ("zjz");

    private final String name;

    Production(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A linear scan that returns null for an unknown or null name.
     */
    public static Production of(String name) {
        for (Production production : Production.values()) {
            if (production.getName().equals(name)) {
                return production;
            }
        }
        return null;
    }
}
