/*
 * Wraps an Emv_RevocList payload with a tag and a length. The nested Builder sets any of the three
 * in any order before build(), and the no-arg constructor leaves them at their defaults.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class EmvParameterTlv_RevocList {

    private int tag;
    private int length;
    private Emv_RevocList emv_revocList = new Emv_RevocList.Builder().build();

    private EmvParameterTlv_RevocList(Builder builder){
        this.tag = builder.tag;
        this.length = builder.length;
        this.emv_revocList = builder.emv_revocList;
    }

    /**
     * Leaves tag and length at 0 and keeps the default payload made by the field initializer.
     */
    public EmvParameterTlv_RevocList(){
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public Emv_RevocList getEmv_revocList() {
        // Returns the stored payload itself, so changes made through it affect this wrapper.
        return emv_revocList;
    }

    public static class Builder{

        private int tag;
        private int length;
        private Emv_RevocList emv_revocList = new Emv_RevocList.Builder().build();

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

        public Builder emv_revocList(Emv_RevocList emv_revocList){
            this.emv_revocList = emv_revocList;
            return this;
        }

        public EmvParameterTlv_RevocList build(){
            return new EmvParameterTlv_RevocList(this);
        }

    }
}
