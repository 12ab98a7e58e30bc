/*
 * Groups the constants for one log category. Param adds parameter key names to those inherited
 * from PublicParam, and Mt maps each app event to the string code sent as the "mt" value.
 */
package com.zennerix.openlog.sdk.consts;

import com.zennerix.openlog.sdk.params.PublicParam;

/**
 * Love Link 长链
 */
public final class LoveLink {

    /**
     * Interface fields are implicitly public static final, so each key is a compile-time constant
     * usable as a KeyValueMap key.
     */
    public interface Param extends PublicParam {

        /**
         * 监测用户的ID，App内唯一
         */
        String USER_ID = "user_id";

        /**
         * 操作系统
         */
        String OS = "os";

        /**
         * 操作系统版本
         */
        String OS_VER = "os_ver";

        /**
         * 手机品牌
         */
        String BRAND = "brand";

        /**
         * 渠道
         */
        String CHANNEL = "channel";

        /**
         * App的版本
         */
        String APP_VER = "app_ver";

        /**
         * 页面ID
         */
        String PAGE_ID = "page_id";

        /**
         * 元素ID
         */
        String ELEMENT_ID = "element_id";

        /**
         * 会话编号 ----- 生命周期  打开到退出
         */
        String SESSION_ID = "session_id";
    }

    public enum Mt {

        /**
         * APP 链接打开
         */
        PAGE_OPEN("1"),

        /**
         * APP 链接关闭
         */
        PAGE_QUIT("2"),

        /**
         * APP 元素曝光
         */
        ELEMENT_SHOW("3"),

        /**
         * APP 元素点击
         */
        ELEMENT_CLICK("4"),

        /**
         * APP 元素关闭
         */
        ELEMENT_CLOSE("5"),

        /**
         * APP 下载链接点击
         */
        DOWNLOAD_URL("6"),

        /**
         * APP 注册成功
         */
        REGISTER_SUCCESS("7"),

        /**
         * APP 前台活跃
         */
        APP_START("8"),

        /**
         * APP 退后台
         */
        APP_COLLAPSE("9");

        /**
         * Codes are kept as strings because the "mt" query value is a string; they run from "1" to
         * "9" in declaration order.
         */
        private final String original;

        Mt(String original) {
            this.original = original;
        }

        /**
         * The result can go straight to KeyValueMap.setMt, for example
         * setMt(Mt.ELEMENT_CLICK.getOriginal()) stores "4".
         */
        public String getOriginal() {
            return original;
        }
    }

}
