/*
 * Wraps an Emv_TermAidList payload with a tag and a length. The Builder collects them, and build()
 * passes them unchanged to the private constructor. The no-arg constructor skips the Builder and
 * keeps the defaults.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_TermAidList {

    private int tag;
    private int length;
    private Emv_TermAidList emv_termAidList = new Emv_TermAidList.Builder().build();

    private EmvParameterTlv_TermAidList(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_termAidList = builder.emv_termAidList;
    }

    public EmvParameterTlv_TermAidList(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_TermAidList getEmv_termAidList() {
        return emv_termAidList;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_TermAidList emv_termAidList = new Emv_TermAidList.Builder().build();

        public Builder(){
        }

        /**
         * Setters may be called in any order and repeated; the last value given wins.
         */
        public Builder tag(int tag){
            this.tag = tag;
            return this;
        }

        public Builder length(int length){
            this.length = length;
            return this;
        }

        public Builder emv_termAidList(Emv_TermAidList emv_termAidList){
            this.emv_termAidList = emv_termAidList;
            return this;
        }

        public EmvParameterTlv_TermAidList build(){
            return new EmvParameterTlv_TermAidList(this);
        }

    }
}
