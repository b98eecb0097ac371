/*
 * Wraps an Emv_TermParam payload with a tag and a length. The nested Builder stages them and
 * build() creates the wrapper, while the no-arg constructor keeps 0 for both numbers and a default
 * payload.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_TermParam {

    private int tag;
    private int length;
    private Emv_TermParam emv_termParam = new Emv_TermParam.Builder().build();

    private EmvParameterTlv_TermParam(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_termParam = builder.emv_termParam;
    }

    public EmvParameterTlv_TermParam(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_TermParam getEmv_termParam() {
        return emv_termParam;
    }

    public static class Builder {

        private int tag;
        private int length;
        private Emv_TermParam emv_termParam = new Emv_TermParam.Builder().build();

        public Builder() {
        }

        public Builder tag(int tag) {
            this.tag = tag;
            return this;
        }

        public Builder length(int length) {
            this.length = length;
            return this;
        }

        public Builder emv_termParam(Emv_TermParam emv_termParam) {
            this.emv_termParam = emv_termParam;
            return this;
        }

        /**
         * Returns a new wrapper on each call; the numbers are copied, but the payload reference is
         * shared with the Builder and with earlier results.
         */
        public EmvParameterTlv_TermParam build() {
            return new EmvParameterTlv_TermParam(this);
        }
    }


}
