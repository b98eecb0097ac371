/*
 * Wraps an Emv_Capk payload with a tag and a length. The Builder's setters store values and return
 * this for chaining, and build() hands all three to the private constructor. The no-arg
 * constructor keeps the defaults: 0 for the numbers and a fresh default payload.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_Capk {

    private int tag;
    private int length;
    private Emv_Capk emv_capk = new Emv_Capk.Builder().build();

    private EmvParameterTlv_Capk(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_capk = builder.emv_capk;
    }

    public EmvParameterTlv_Capk(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_Capk getEmv_Capk() {
        return emv_capk;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_Capk emv_capk = new Emv_Capk.Builder().build();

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

        /**
         * The reference is kept, not copied, and null is accepted here; it passes through build()
         * and getEmv_Capk then returns null.
         */
        public Builder emv_capk(Emv_Capk emv_capk){
            this.emv_capk = emv_capk;
            return this;
        }

        public EmvParameterTlv_Capk build(){
            return new EmvParameterTlv_Capk(this);
        }

    }
}
