/*
 * Lists the event kinds from request, bid and win through show, click, landing page, download and
 * install, each tied to a fixed numeric code string that original() returns.
 */
package com.zennerix.openlog.sdk.mt;

/**
 * 盘古的事件类型
 */
public enum Pangu {
    /**
     * 请求接口
     */
    Request("1"),
    /**
     * 响应接口
     */
    Response("2"),
    /**
     * 出价接口（RTB竞价时返回的接口）
     */
    Offer("3"),
    /**
     * 曝光事件（展现上报）
     */
    Show("4"),
    /**
     * 点击事件
     */
    Click("5"),
    /**
     * 中奖事件（RTB竞价结果返回时发生的事件）
     */
    Win("6"),
    /**
     * 开始落地页渲染，含预跳转
     */
    DpStart("7"),
    /**
     * 落地页渲染成功
     */
    DpSuccess("8"),
    /**
     * 落地页渲染失败
     */
    DpFail("9"),
    /**
     * 开始下载APP
     */
    DownloadStart("10"),
    /**
     * 下载完成
     */
    DownloadFinish("11"),
    /**
     * 开始安装
     */
    InstallStart("12"),
    /**
     * 完成安装
     */
    InstallFinish("13"),
    /**
     * RTA请求
     */
    RtaRequest("100")
    ;

    /**
     * Set once per constant: codes run 1 to 13 in declaration order, with RTA requests apart at
     * 100.
     */
    private final String original;
    Pangu(String original) {
        this.original = original;
    }

    /**
     * For example, Click gives "5".
     */
    public String original() {
        return this.original;
    }
}
