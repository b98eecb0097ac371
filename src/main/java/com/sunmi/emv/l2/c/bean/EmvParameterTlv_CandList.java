/*
 * Wraps an Emv_CandList payload with a tag and a length. The values are staged in the nested
 * Builder and copied by build() into a new wrapper, or left at their defaults by the no-arg
 * constructor.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_CandList {

    private int tag;
    private int length;
    private Emv_CandList emv_candList = new Emv_CandList.Builder().build();

    private EmvParameterTlv_CandList(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_candList = builder.emv_candList;
    }

    public EmvParameterTlv_CandList(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_CandList getEmv_candList() {
        return emv_candList;
    }

    public static class Builder{

        private int tag;
        private int length;
        /**
         * The Builder starts with its own default payload, so build() without a call to
         * emv_candList(...) still gives a non-null payload.
         */
        private Emv_CandList emv_candList = new Emv_CandList.Builder().build();

        public Builder(){
        }

        public Builder tag(int tag){
            this.tag = tag;
            return this;
        }

        public Builder length(int length){
            this.length = length;
            return this;
        }

        public Builder emv_candList(Emv_CandList emv_candList){
            this.emv_candList = emv_candList;
            return this;
        }
        /**
         * Each call returns a new wrapper, but repeated calls on one Builder share the same
         * payload reference.
         */
        public EmvParameterTlv_CandList build(){
            return new EmvParameterTlv_CandList(this);
        }

    }

}
