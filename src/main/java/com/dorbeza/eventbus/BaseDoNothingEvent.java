package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：BaseDoNothingEvent 
 * <br>类 描 述：一些Event只是用来调用其订阅者的相关方法，而不是用来进行数据的传输，这种Event类来自与该类
 *
 */
public class BaseDoNothingEvent {

}
