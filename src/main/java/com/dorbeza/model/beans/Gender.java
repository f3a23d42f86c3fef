/*
 * Pairs each gender with its numeric code and its one-letter API name. Both values are fixed per
 * constant and can only be read.
 */
package com.dorbeza.model.beans;

/**
 * 性别：数值 1 男、2 女，接口中的名称 "m" / "f"。
 */
public enum Gender {
    MALE(1, "m"), FEMALE(2, "f");

    private final int sex;
    private final String sexName;

    Gender(int sex, String sexName) {
        this.sex = sex;
        this.sexName = sexName;
    }

    public int getSex() {
        return sex;
    }

    public String getSexName() {
        return sexName;
    }
}
