package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * Class to easily store VasData.
 *
 */
public final class VasData implements Serializable {
    private String merchantId;
    private String mobileToken;
    private String data;

    /**
     * Create a VasData object
     */
    public VasData() {
    }

    /**
     * Create a VasData object
     *
     * @param merchantID  Merchant ID
     * @param mobileToken The mobile token
     * @param data        The data
     */
    public VasData(String merchantID, String mobileToken, String data) {
        this.merchantId = merchantID;
        this.mobileToken = mobileToken;
        this.data = data;
    }

    /**
     * Get the Merchant ID
     */
    public String getMerchantID() {
        return merchantId;
    }

    /**
     * Get the Vas Mobile Token
     */
    public String getMobileToken() {
        return mobileToken;
    }

    /**
     * Get the data
     */
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // The string form includes the mobile token and data as given.
        return "VasData{" +
                "merchantID='" + merchantId + '\'' +
                ", mobileToken='" + mobileToken + '\'' +
                ", data='" + data + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VasData vasData = (VasData) o;

        // Null fields are handled here and in hashCode. That includes objects
        // made with the no-argument constructor.
        if (merchantId != null ? !merchantId.equals(vasData.merchantId) : vasData.merchantId != null) return false;
        if (mobileToken != null ? !mobileToken.equals(vasData.mobileToken) : vasData.mobileToken != null) return false;
        return data != null ? data.equals(vasData.data) : vasData.data == null;

    }

    @Override
    public int hashCode() {
        int result = merchantId != null ? merchantId.hashCode() : 0;
        result = 31 * result + (mobileToken != null ? mobileToken.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

}
