package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：TabUserUnReadRefreshEvent 
 * <br>类 描 述：通知刷新用户Tab的未读提示
 *
 */

public class TabUserUnReadRefreshEvent {
}
