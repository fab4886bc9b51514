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

        // Any null field here, or in hashCode, throws NullPointerException. That includes objects
        // made with the no-argument constructor.
        if (!merchantId.equals(vasData.merchantId)) return false;
        if (!mobileToken.equals(vasData.mobileToken)) return false;
        return data.equals(vasData.data);

    }

    @Override
    public int hashCode() {
        int result = merchantId.hashCode();
        result = 31 * result + mobileToken.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }

}
