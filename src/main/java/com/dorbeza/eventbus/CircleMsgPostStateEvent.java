/*
 * Reports the posting state of one circle message along with the message itself. state is meant to
 * be STATE_START 0, STATE_SUCCESS 1 or STATE_FAILED 2, but the constructor stores whatever int it
 * is given.
 */
package com.dorbeza.eventbus;

import com.dorbeza.model.CardCircle;

/**
 * 
 * 类 名 称：CircleMsgPostStateEvent 
 * <br>类 描 述：用于圈子消息提交后，就算退出了界面，系统要在后台继续提交该消息，提交成功或者失败需通知订阅者，
 * 				已达到在某些界面显示提交的loading，提交成功进行某些界面的刷新，提交失败提示相关信息的
 *
 */

public class CircleMsgPostStateEvent {
    // 开始提交
    public final static int STATE_START = 0;
    // 消息提交成功
    public final static int STATE_SUCCESS = 1;
    // 消息提交失败
    public final static int STATE_FAILED = 2;

    // 当前提交的消息
    public CardCircle cardMessage;
    // 该消息提交的状态
    public int state;

    public CircleMsgPostStateEvent(CardCircle cardMsg, int state) {
        this.cardMessage = cardMsg;
        this.state = state;
    }
}
