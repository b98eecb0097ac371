/*
 * Abstract base for SDK exceptions. It declares the shared negative integer error codes and makes
 * each subclass supply both a code and the message text for it, since getMessage is redeclared
 * abstract. The codes fall into ranges: -1 unknown, -1000 to -1015 base errors, -20003 invalid
 * params, -21000 service connection, -21100 to -21102 verify/copy/delete, -22000 null API, and
 * -31001 unsupported API.
 */
package com.sunmi.api.exception;

/**
 * SDK异常基类
 */

public abstract class BaseException extends Exception {

    public static final int UNKNOW_ERROR                = -1; //未知错误

    /**
     * This family runs consecutively from -1000 down to -1015, and BaseSysException maps every one
     * of them to a message.
     */
    public static final int BASE_ENOENT                 = -1000; //文件不存在
    public static final int BASE_EIO                    = -1001; //I/O异常
    public static final int BASE_ENXIO                  = -1002; //设备未找到
    public static final int BASE_ENOMEM                 = -1003; //内存不足
    public static final int BASE_EACCES                 = -1004; //无权使用
    public static final int BASE_EBUSY                  = -1005; //设备忙或不可用
    public static final int BASE_EEXIST                 = -1006; //该文件已存在
    public static final int BASE_ENODEV                 = -1007; //设备不存在
    public static final int BASE_EINVAL                 = -1008; //无效参数
    public static final int BASE_EINTR                  = -1009; //操作中断
    public static final int BASE_EAGAIN                 = -1010; //重试
    public static final int BASE_BATTERY_LOW            = -1011; //电量低
    public static final int BASE_ECONNRESET             = -1012; //网络断开
    public static final int BASE_ENOSPC                 = -1013; //空间不足
    public static final int BASE_ECERT                  = -1014; //证书不合法
    public static final int BASE_EUNSUPPORT             = -1015; //功能不支持使用

    /**
     * INVALID_PARAMS (-20003) is a separate code from BASE_EINVAL (-1008). The two are not
     * interchangeable, so a check must compare against the one that was actually raised.
     */
    public static final int INVALID_PARAMS              = -20003;

    public static final int SP_CONNECT_ERROR            = -21000; //服务连接错误

    /**
     * These three sit 100 below SP_CONNECT_ERROR, in their own -211xx block.
     */
    public static final int BASE_EVERIFY                = -21100; //验证失败
    public static final int BASE_ECOPY                  = -21101; //复制失败
    public static final int BASE_EDELETE                = -21102; //删除失败

    public static final int BASE_API_NULL               = -22000; //服务API对象为空

    public static final int NO_SUPPORT_ERROR            = -31001; //不支持的API

    /**
     * 获取错误码
     * @return errorCode
     */
    public abstract int getErrorCode();

    /**
     * 获取错误码对应的信息
     * @return message
     */
    @Override
    public abstract String getMessage();
}
