/*
 * Wraps an Emv_PreParamEP payload with a tag and a length. Values go through the nested Builder
 * into the private constructor, or stay at their defaults with the no-arg constructor. The payload
 * object is passed by reference along the way.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_PreParamEP {

    private int tag;
    private int length;
    private Emv_PreParamEP emv_preParamEP = new Emv_PreParamEP.Builder().build();

    /**
     * Copies the two numbers by value, but the payload object is shared, so later changes to it
     * show in every wrapper built from this Builder.
     */
    private EmvParameterTlv_PreParamEP(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_preParamEP = builder.emv_preParamEP;
    }

    public EmvParameterTlv_PreParamEP(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_PreParamEP getEmv_preParamEP() {
        return emv_preParamEP;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_PreParamEP emv_preParamEP = new Emv_PreParamEP.Builder().build();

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

        public Builder emv_preParamEP(Emv_PreParamEP emv_preParamEP){
            this.emv_preParamEP = emv_preParamEP;
            return this;
        }

        public EmvParameterTlv_PreParamEP build(){
            return new EmvParameterTlv_PreParamEP(this);
        }

    }
}
