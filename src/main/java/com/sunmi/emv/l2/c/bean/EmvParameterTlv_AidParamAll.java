/*
 * Pairs an Emv_AidParamAll payload with a tag and a length. The nested Builder stages the three
 * values and build() passes them to the private constructor, while the public no-arg constructor
 * keeps the field defaults. Tag and length stay 0 unless they are set.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_AidParamAll {

    private int tag;
    private int length;
    private Emv_AidParamAll emv_aidParamAll = new Emv_AidParamAll.Builder().build();

    private EmvParameterTlv_AidParamAll(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        // Keeps the Builder's payload reference rather than a copy, so every wrapper built from
        // one Builder points at the same Emv_AidParamAll.
        this.emv_aidParamAll = builder.emv_aidParamAll;
    }

    public EmvParameterTlv_AidParamAll(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the Emv_AidParamAll payload; no getter is named after emv_aidParamAll itself.
     */
    public Emv_AidParamAll getEmv_aidParam() {
        return emv_aidParamAll;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_AidParamAll emv_aidParamAll = new Emv_AidParamAll.Builder().build();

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

        public Builder emv_aidParamAll(Emv_AidParamAll emv_aidParamAll){
            this.emv_aidParamAll = emv_aidParamAll;
            return this;
        }

        public EmvParameterTlv_AidParamAll build(){
            return new EmvParameterTlv_AidParamAll(this);
        }

    }
}
