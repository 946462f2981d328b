/*
 * Groups plain payload classes posted through EventBus. Each one carries public fields that its
 * constructors fill in.
 */
package com.caltadex.jwdsvr268.bean;

/**
 * 描述：     EventBus的事件
 */
public class Event {

    /**
     * 蓝牙连接状态：1连接中，2已断开，3连接失败，4连接成功（deviceEntry为SPP连接状态）
     */
    public static class EventConnectBt {
        public int status;
        public DeviceEntry deviceEntry;

        /**
         * With this constructor deviceEntry stays null, so subscribers that read it must handle
         * null.
         */
        public EventConnectBt(int status) {
            this.status = status;
        }

        public EventConnectBt(int status, DeviceEntry deviceEntry) {
            this.status = status;
            this.deviceEntry = deviceEntry;
        }
    }

    /**
     * 蓝牙数据：type为1时msg是录音笔发来的数据帧，如"AE 20 01 31 00 11 00 BF"
     */
    public static class EventSendMsg {
        public int type;
        public String msg;

        public EventSendMsg(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }
    }
}
