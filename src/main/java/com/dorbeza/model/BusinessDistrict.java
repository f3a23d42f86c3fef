/*
 * Holds a business district's id and name, both set once by the constructor. The district name is
 * set only through setDistrictName and stays null until then.
 */
package com.dorbeza.model;

/**
 * 商圈：ID、商圈名和所在城区名。
 */
public class BusinessDistrict {

    private long id;
    private String businessName;
    private String districtName;

    public BusinessDistrict(String businessName, long id) {
        this.businessName = businessName;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }
}
