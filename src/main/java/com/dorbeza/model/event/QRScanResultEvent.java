package com.dorbeza.model.event;

/**
 * 扫码签到完成后的事件，首页卡片收到后刷新。
 */
public class QRScanResultEvent {
}
