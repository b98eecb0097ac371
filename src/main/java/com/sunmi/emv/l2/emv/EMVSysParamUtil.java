/*
 * Reads EMV step timeouts and two feature switches from the system reserved configuration kept by
 * PreferencesUtil. Each timeout getter passes WAIT_TIME as the default and also uses it as a
 * floor, so the result is never below 60 seconds. The boolean getters return the stored switch,
 * with the caller's value passed in as the default.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.pref.PreferencesUtil;

/**
 * 获取系统配置参数
 *
 */
final class EMVSysParamUtil {

    /**
     * 默认60秒超时
     */
    static final int WAIT_TIME = 60;

    private EMVSysParamUtil() {
        // Throws even when the constructor is reached through reflection, so the class stays a
        // holder of static methods only.
        throw new AssertionError("create instance of EMVSysParamUtil is not allowed");
    }

    /**
     * 获取应用选择的最大等待时间
     *
     * @return 应用选择最大等待时间，单位：秒
     */
    static int getMaxAppSelectTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxAppSelectTime", Integer.class, WAIT_TIME);
        // Math.max enforces the floor: a stored 30 yields 60, a stored 90 stays 90, and the
        // default passed in is itself 60.
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取应用最终选择的最大等待时间
     *
     * @return 应用最终选择最大等待时间，单位：秒
     */
    static int getMaxAppFinalSelectTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxAppFinalSelectTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取用户确认卡号的最大等待时间
     *
     * @return 用户确认卡号最大等待时间，单位：秒
     */
    static int getMaxConfirmCardNoTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxConfirmCardNoTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取PIN输入的最大等待时间
     *
     * @return PIN输入最大等待时间，单位：秒
     */
    static int getMaxInputPinTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxInputPinTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取签名的最大等待时间
     *
     * @return 签名最大等待时间，单位：秒
     */
    static int getMaxSignatureTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxSignatureTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取证书验证时间
     *
     * @return 证书验证时间，单位：秒
     */
    static int getMaxCertVerifyTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxCertVerifyTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 接收在线处理结果的最大等待时间，不小于60秒
     *
     * @return 在线处理最大等待时间，单位：秒
     */
    static int getMaxOnlineProcTime() {
        // Reads the key maxOnlineTime, whose name differs from the method's; the same 60-second
        // floor applies.
        int time = PreferencesUtil.getSystemReservedConfig("maxOnlineTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取数据交换的最大等待时间
     *
     * @return 数据交换最大等待时间，单位：秒
     */
    static int getMaxDataExchangeTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxDataExchangeTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }
    /**
     * 获取终端风险管理的最大等待时间
     *
     * @return 终端风险管理最大等待时间，单位：秒
     */
    static int getMaxTermRiskManagementTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxTermRiskTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取一次请求联机请求的最大等待时间
     *
     * @return 一次请求联机请求的最大等待时间，单位：秒
     */
    static int getMaxPreFirstGenACTime() {
        int time = PreferencesUtil.getSystemReservedConfig("maxPreFirstGenACTime", Integer.class, WAIT_TIME);
        return Math.max(time, WAIT_TIME);
    }

    /**
     * 获取是否启用终端风险管理的配置信息
     *
     * @param defVal 默认配置
     * @return true：启用终端风险管理 false：禁用
     */
    static boolean getConfigTermRiskManagement(boolean defVal) {
        // No floor or range check here; defVal is only forwarded as the default.
        return PreferencesUtil.getSystemReservedConfig("termRiskManagement", Boolean.class, defVal);
    }

    /**
     * 获取启用一次请求联机的配置信息
     *
     * @param defVal 默认配置
     * @return true：启用一次请求联机 false：禁用
     */
    static boolean getConfigPreFirstGenAC(boolean defVal) {
        // Same pattern as termRiskManagement, under the key preFirstGenAC.
        return PreferencesUtil.getSystemReservedConfig("preFirstGenAC", Boolean.class, defVal);
    }
}
