/*
 * A mutable holder for one saved shipping address, with fields set one by one and read through
 * accessors named after them. The id can be set but has no getter, and nothing here checks that
 * the names match the ids or that any field is filled.
 */
package models;

/**
 * A saved row of the shipping_address table.
 */
public class ShippingAddress {
    /**
     * provinceId and cityId sit beside the province and city names, so an address carries both the
     * ids and their text.
     */
    private int id, provinceId, cityId;
    private String name, phone, province, city, postalCode, address;

    public void setId(int id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String phone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int provinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String province() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int cityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String city() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String postalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String address() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
