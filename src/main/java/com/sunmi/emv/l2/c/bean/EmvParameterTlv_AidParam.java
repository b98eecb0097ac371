/*
 * Pairs an Emv_AidParam payload with a tag and a length. The object is made either through the
 * nested Builder or with the public no-arg constructor, which keeps the defaults. Neither number
 * is derived from the payload, so both stay 0 unless they are set.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_AidParam {

    private int tag;
    private int length;
    /**
     * Each instance starts with its own default payload, so getEmv_aidParam does not return null
     * after the no-arg constructor; the Builder path replaces this payload with the Builder's.
     */
    private Emv_AidParam emv_aidParam = new Emv_AidParam.Builder().build();

    private EmvParameterTlv_AidParam(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        // The payload reference is stored as given, not copied, so the wrapper and whoever built
        // that Emv_AidParam share one object.
        this.emv_aidParam = builder.emv_aidParam;
    }

    public EmvParameterTlv_AidParam(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_AidParam getEmv_aidParam() {
        return emv_aidParam;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_AidParam emv_aidParam = new Emv_AidParam.Builder().build();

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

        public Builder emv_aidParam(Emv_AidParam emv_aidParam){
            this.emv_aidParam = emv_aidParam;
            return this;
        }

        public EmvParameterTlv_AidParam build(){
            return new EmvParameterTlv_AidParam(this);
        }

    }
}
