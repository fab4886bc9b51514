package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defining the data structure used to store the certificate.
 */
public class CertificateInfo implements Serializable
{
    /**
     * Tag to be used in logs.
     */
    private static final String logTag = CertificateInfo.class.getSimpleName();

    /**
     * JSON key of the common name.
     */
    public static final String COMMON_NAME = "common_name";

    /**
     * JSON key of the OID.
     */
    public static final String OID = "oid";

    /**
     * JSON key of the date.
     */
    public static final String DATE = "date";

    /**
     * Common name of the certificate.
     *
     * May be null if the common name is not present.
     */
    public final String commonName;

    /**
     * OID of the certificate.
     *
     * May be null if the OID is not present.
     */
    public final String oid;

    /**
     * Date of the certificate.
     *
     * May be null if the date is not present.
     */
    public final String date;

    /**
     * Class instance factory.
     *
     * @param infoFromReadVersion
     *          The certificate status line received from the reader, with the common name, OID and
     *          date separated by ';'.
     *
     * @return A new instance of the CertificateInfo parsed from the string parameter.
     */
    public static CertificateInfo newInstance(String infoFromReadVersion)
    {
        return new CertificateInfo(infoFromReadVersion);
    }

    /**
     * Private constructor.
     *
     * @param infoFromReadVersion
     *          The certificate status line received from the reader, with the common name, OID and
     *          date separated by ';'. Missing or empty parts are stored as null.
     */
    private CertificateInfo(String infoFromReadVersion)
    {
        // A null line throws NullPointerException here; an empty line yields all three fields
        // null.
        int strLen = infoFromReadVersion.length();

        int keyStartIndex = 0;
        // Only the first three ';'-separated parts are read; anything after the third separator is
        // ignored. Example: "CN;1.2;X;extra" gives date "X".
        int keyEndIndex = infoFromReadVersion.indexOf(";");
        if (keyEndIndex == -1)
            keyEndIndex = strLen;
        // The check is false when the line starts with ';', so the common name stays null instead
        // of becoming an empty string.
        if (keyEndIndex > keyStartIndex)
        {
            String str = infoFromReadVersion.substring(keyStartIndex, keyEndIndex);
            commonName = str.isEmpty() ? null : str;
        }
        else
            commonName = null;

        // Start just past the previous separator; when the previous search ran off the end, the
        // start becomes strLen + 1, the check below fails and the field stays null.
        keyStartIndex = keyEndIndex + 1;
        // Searching from keyEndIndex + 1 past the end of the string returns -1 and does not throw,
        // so short lines are handled by the strLen fallback.
        keyEndIndex = infoFromReadVersion.indexOf(";", keyEndIndex + 1);
        if (keyEndIndex == -1)
            keyEndIndex = strLen;
        if (keyEndIndex > keyStartIndex)
        {
            String str = infoFromReadVersion.substring(keyStartIndex, keyEndIndex);
            oid = str.isEmpty() ? null : str;
        }
        else
            oid = null;

        // Same step as for the OID: two adjacent separators, as in "CN;;D", leave the field
        // between them null.
        keyStartIndex = keyEndIndex + 1;
        keyEndIndex = infoFromReadVersion.indexOf(";", keyEndIndex + 1);
        if (keyEndIndex == -1)
            keyEndIndex = strLen;
        if (keyEndIndex > keyStartIndex)
        {
            String str = infoFromReadVersion.substring(keyStartIndex, keyEndIndex);
            date = str.isEmpty() ? null : str;
        }
        else
            date = null;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        CertificateInfo that = (CertificateInfo) obj;

        // Equality and hashCode both cover all three fields with null treated as a value, so they
        // stay consistent.
        if (commonName != null ? !commonName.equals(that.commonName) : that.commonName != null)
            return false;
        if (oid != null ? !oid.equals(that.oid) : that.oid != null)
            return false;
        return date != null ? date.equals(that.date) : that.date == null;
    }

    @Override
    public int hashCode()
    {
        int result = commonName != null ? commonName.hashCode() : 0;
        result = 31 * result + (oid != null ? oid.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Null fields are omitted rather than written as JSON null, so the output holds only
            // the parts that were present.
            if (commonName != null)
                jsonObject.put(COMMON_NAME, commonName);
            if (oid != null)
                jsonObject.put(OID, oid);
            if (date != null)
                jsonObject.put(DATE, date);
        }
        catch (JSONException e)
        {
            LogUtils.write(logTag, e);
        }
        return jsonObject.toString();
    }
}
