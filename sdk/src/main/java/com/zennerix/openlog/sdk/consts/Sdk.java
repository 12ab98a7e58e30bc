/*
 * Holds constants for SDK traffic logs. Param lists query key names on top of those in
 * PublicParam. Mt maps each exposure, click, video, download and conversion event to the numeric
 * code string sent as "mt", and of() looks up the constant from a received code.
 */
package com.zennerix.openlog.sdk.consts;

import com.zennerix.openlog.sdk.params.PublicParam;

/**
 * SDK
 *
 */
public class Sdk {

    /**
     * Later fields repeat public static final, which interface fields already carry implicitly, so
     * both declaration styles produce the same kind of constant.
     */
    public interface Param extends PublicParam {
        /**
         * 流量-broker_id
         */
        String BIDID = "bidid";

        /**
         * 流量-广告位id、adslot
         */
        String TAGID = "tagid";

        /**
         * 流量-DSP_id
         */
        String DSPID = "dspid";

        /**
         * 流量-创意id
         */
        String CREATEID = "createid";

        /**
         *  操作系统
         */
        String OS = "os";

        /**
         * windows
         */
        String WIN = "win";

        /**
         * mac
         */
        String MAC = "mac";

        /**
         *流量-活动业务的单元id
         */
        String ACTID = "actid";

        /**
         * 表示流量来源
         */
        String SCENE = "scene";

        /**
         * 时间戳
         */
        String TIMESTAMP = "timestamp";

        /**
         * 素材宽度
         */
        String W = "w";

        /**
         * 素材高度
         */
        String H = "h";

        /**
         * 视频时长
         */
        String VIDEODURATION = "vi_duration";

        /**
         * 试验ID
         */
        String EXPERIMENTID = "experimentid";

        /**
         * 流量-广告商议id、actid
         */
        String STID = "stid";

        /**
         * 流量-会静态展示
         */
        String AVTSID = "avtsid";

        /**
         * click_event 类型，1小图，2大图，3关闭图，4立即转发文字，5更多文字，6关注按钮，7拍摄按钮
         */
        public static final String CETYPE = "ce_type";

        /**
         * 鼠标按下时Document文档的X轴
         */
        public static final String XDOWN = "x_down";

        /**
         * 鼠标按下时Document文档的Y轴
         */
        public static final String YDOWN = "y_down";

        /**
         * 鼠标停止时Document文档的X轴
         */
        public static final String XUP = "x_up";

        /**
         * 鼠标停止时Document文档的Y轴
         */
        public static final String YUP = "y_up";

        /**
         * 请求的素材宽度
         */
        public static final String REQPW = "reqpw";

        /**
         * 请求的素材高度
         */
        public static final String REQPH = "reqph";

        /**
         * 实际返回的素材宽度
         */
        public static final String ACTPW = "actpw";

        /**
         * 实际返回的素材高度
         */
        public static final String ACTPH = "actph";

        /**
         * 装修是否完成，SUCC正常，CANCEL取消
         */
        public static final String STATUS = "status";

        /**
         * 密文
         */
        public static final String CIPHER = "cipher";

        /**
         * 签名
         */
        public static final String SIGN = "sign";

        /**
         * 错误信息
         */
        public static final String MESSAGE = "message";



    }

    /**
     * Codes are not declared in numeric order; for example VideoBadNetwork "18" comes before
     * DownloadStart "13". Resolve a code with of(), never by ordinal.
     */
    public enum Mt {

        /**
         * 曝光
         */
        Show("1"),

        /**
         * 点击
         */
        Click("2"),

        /**
         * 视频初始
         */
        VideoStart("3"),

        /**
         * 视频1/4播放
         */
        VideoQuarter("4"),

        /**
         * 视频1/2播放
         */
        VideoHalf("5"),

        /**
         * 视频3/4播放
         */
        VideoThreeQuarters("6"),

        /**
         * 视频正常播放完成
         */
        VideoComplete("7"),

        /**
         * 静音
         */
        VideoMute("8"),

        /**
         * 跳过
         */
        VideoSkip("9"),

        /**
         * 关闭
         */
        VideoClose("10"),

        /**
         * 停止
         */
        VideoSuspend("11"),

        /**
         * 恢复
         */
        VideoResume("12"),

        /**
         * 视频播放中缓冲超时
         */
        VideoBadNetwork("18"),

        /**
         * 全屏
         */
        VideoFullScreen("19"),

        /**
         * 退出全屏
         */
        VideoExitFullScreen("20"),

        /**
         * 取消静音
         */
        VideoExitMute("21"),

        /**
         * 跳出
         */
        VideoLeave("26"),

        /**
         * 废弃
         */
        VideoAbandon("29"),
        
        /**
         * 终屏曝光
         */
        VideoEndPageExpose("30"),
        
        /**
         * 拦截页曝光
         */
        VideoInterceptExpose("31"),


        /**
         * 下载开始
         */
        DownloadStart("13"),

        /**
         * 下载完成
         */
        DownloadComplete("14"),

        /**
         * 安装开始
         */
        InstallStart("15"),

        /**
         * 安装完成
         */
        InstallComplete("16"),

        /**
         * 激活
         */
        AppActivate("22"),

        /**
         * 深度转化开始
         */
        DpStart("23"),

        /**
         * 深度转化成功
         */
        DpSuccess("24"),

        /**
         * 深度转化失败
         */
        DpFail("25"),
        
        /**
         * 曝光失败
         */
        ShowFail("27"),
        
        /**
         * 点击失败
         */
        ClickFail("28");
        
        
        /**
         * The code is stored exactly as it appears in the "mt" parameter, as a string rather than
         * a number.
         */
        private final String original;

        Mt(String original) {
            this.original = original;
        }

        public String original() {
            return original;
        }

        /**
         * Scans values() in declaration order, so each call walks every constant; of("2") gives
         * Click, and of("17") gives null because no constant has that code.
         */
        public static Mt of(String original) {
            for (Mt mt : Mt.values()) {
                // equals is called on the constant's non-null code, so a null argument simply
                // matches nothing and returns null instead of throwing.
                if (mt.original().equals(original)) {
                    return mt;
                }
            }
            return null;
        }
    }

}
