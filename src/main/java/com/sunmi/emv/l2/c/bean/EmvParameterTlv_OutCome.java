/*
 * Wraps an Emv_OutCome payload with a tag and a length, set through the chained Builder or left at
 * their defaults by the public no-arg constructor.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_OutCome {

    private int tag;
    private int length;
    /**
     * Initialized per instance, so a wrapper made with new EmvParameterTlv_OutCome() holds its own
     * default payload.
     */
    private Emv_OutCome emv_outCome = new Emv_OutCome.Builder().build();

    private EmvParameterTlv_OutCome(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_outCome = builder.emv_outCome;
    }

    public EmvParameterTlv_OutCome(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_OutCome getEmv_outCome() {
        return emv_outCome;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_OutCome emv_outCome = new Emv_OutCome.Builder().build();

        public Builder(){
        }

        public Builder tag(int tag){
            this.tag = tag;
            return this;
        }

        /**
         * Stored as given, with no check against the payload; nothing here computes it, so it
         * stays 0 unless set.
         */
        public Builder length(int length){
            this.length = length;
            return this;
        }

        public Builder emv_outCome(Emv_OutCome emv_outCome){
            this.emv_outCome = emv_outCome;
            return this;
        }

        public EmvParameterTlv_OutCome build(){
            return new EmvParameterTlv_OutCome(this);
        }

    }

}
