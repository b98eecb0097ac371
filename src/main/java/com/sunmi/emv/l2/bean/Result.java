package com.sunmi.emv.l2.bean;

/**
 * A status code with an optional payload: code < 0 is an error, otherwise success or a status.
 */
public class Result<T> {
    private int code;
    private T t;

    public Result(int code) {
        this.code = code;
    }

    public Result(int code, T t) {
        this.code = code;
        this.t = t;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getT() {
        return t;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", t=" + t + '}';
    }
}
