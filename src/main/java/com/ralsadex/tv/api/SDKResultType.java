package com.ralsadex.tv.api;

/**
 * The TvApi methods shown report only SUCCESS, METHOD_FAIL and SERVICE_NOT_CONNECTED.
 */
public enum SDKResultType {
    SUCCESS,//成功
    SERVICE_NOT_CONNECTED,//服务未连接
    METHOD_NOT_FOUND,//方法未找到
    METHOD_FAIL,//方法异常
    PARAMS_ILLEGAL//参数异常
}
