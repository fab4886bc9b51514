package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.uns.FILE_VersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defining the data structure used to store the version of the reader files.
 */
public final class FileVersionInfo implements Serializable
{
    /**
     * Tag to be used in logs.
     */
    private static final String logTag = FileVersionInfo.class.getSimpleName();

    /**
     * String value to be used as a fallback for when information is missing. When this happens, the
     * corresponding field will contain an empty string.
     */
    public static final String UNSPECIFIED_VALUE = "";

    /***** VERSION JSON TEXT *****/

    /**
     * JSON key of the platform.
     */
    public static final String PLATFORM = "platform";

    /**
     * JSON key of the sub platform.
     */
    public static final String SUBPLATFORM = "subplatform";

    /**
     * JSON key of the file type.
     */
    public static final String FILE_TYPE = "file_type";

    /**
     * JSON key of the file level.
     */
    public static final String FILE_LEVEL = "file_level";

    /**
     * JSON key of the file version year.
     */
    public static final String YEAR = "year";

    /**
     * JSON key of the file version month.
     */
    public static final String MONTH = "month";

    /**
     * JSON key of the file version day.
     */
    public static final String DAY = "day";

    /**
     * JSON key of the version number.
     */
    public static final String VERSION = "version";

    /**
     * JSON key of the version flag.
     */
    public static final String VERSION_FLAG = "verflag";

    /**
     * JSON key of the maintainer ID.
     */
    public static final String MAINTAINER_ID = "maintainer_id";

    /**
     * JSON key of the depend version.
     */
    public static final String DEPEND_VERSION = "depend_ver";

    /**
     * JSON key of the file serial number.
     */
    public static final String FILE_SN = "file_sn";

    /**
     * JSON key of the customer ID.
     */
    public static final String CUSTOMER_ID = "customer_id";

    /**
     * JSON key of the compatibility matrix.
     */
    public static final String COMPATIBILITY_MATRIX = "compatibility_matrix";

    /***** END OF VERSION JSON TEXT *****/

    /**
     * Platform.
     */
    public final String platform;

    /**
     * Sub-platform.
     */
    public final String subPlatform;

    /**
     * Used to identify the file type when there are multiple files.
     */
    public final String fileType;

    /**
     * Level of the file.
     */
    public final String fileLevel;

    /**
     * File version - year.
     */
    public final String year;

    /**
     * File version - month.
     */
    public final String month;

    /**
     * File version - day.
     */
    public final String day;

    /**
     * File Version - VERSION number.
     */
    public final String version;

    /**
     * File Version - VERSION flag, compared when the version numbers are equal.
     */
    public final String verFlag;

    /**
     * Maintainer ID.
     */
    public final String maintainerId;

    /**
     * Depend Version.
     */
    public final String dependVer;

    /**
     * File Serial Number.
     */
    public final String fileSN;

    /**
     * Customer-specific ID.
     */
    public final String customerId;

    /**
     * Compatibility matrix.
     */
    public final String compatibilityMatrix;

    /**
     * Class instance factory.
     *
     * @param versionInfo
     *          The version information described by a FILE_VersionInfo structure.
     *
     * @return A new instance of the FileVersionInfo, or null if versionInfo is null.
     */
    public static FileVersionInfo newInstance(FILE_VersionInfo versionInfo)
    {
        return versionInfo == null ? null : new FileVersionInfo(versionInfo);
    }

    private FileVersionInfo(FILE_VersionInfo versionInfo)
    {
        // Each byte array is decoded whole, so any padding bytes it contains stay in the string;
        // compareWith and namePortionMatches trim only whitespace.
        platform = decodeUtf8(versionInfo.ucPlatform);
        subPlatform = decodeUtf8(versionInfo.ucSubPlatform);
        fileType = decodeUtf8(versionInfo.ucFileType);
        fileLevel = decodeUtf8(versionInfo.ucFileLevel);
        year = decodeUtf8(versionInfo.Year);
        month = decodeUtf8(versionInfo.Month);
        day = decodeUtf8(versionInfo.Day);
        version = decodeUtf8(versionInfo.ucVersion);
        verFlag = decodeUtf8(versionInfo.ucVerFlag);
        maintainerId = decodeUtf8(versionInfo.ucMaintainerID);
        dependVer = decodeUtf8(versionInfo.ucDependVer);
        fileSN = decodeUtf8(versionInfo.ucFileSN);
        // The structure carries no customer ID or compatibility matrix, so these are always the
        // empty string here.
        customerId = FileVersionInfo.UNSPECIFIED_VALUE;
        compatibilityMatrix = FileVersionInfo.UNSPECIFIED_VALUE;
    }

    /**
     * Checks that the version string is not null and exactly 64 characters long.
     *
     * @param uart_readfilever
     *          The version string to check.
     * @return true if the string has the expected length.
     */
    private static boolean isValidLength(String uart_readfilever)
    {
        // The fixed 64-character length guarantees every substring index used by the string
        // constructor, up to 44, is in range.
        if (uart_readfilever == null || uart_readfilever.length() != 64)
            return false;
        return true;
    }

    /**
     * Class instance factory.
     *
     * @param infoFromReadVersion
     *          The entire version info line received from the reader.
     *
     * @return A new instance of the FileVersionInfo parsed from the string parameter, or null if the
     *          string is null or not 64 characters long.
     */
    public static FileVersionInfo newInstance(String infoFromReadVersion)
    {
        // Returns null instead of throwing for a null or wrongly sized line.
        return isValidLength(infoFromReadVersion)? new FileVersionInfo(infoFromReadVersion): null;
    }


    /**
     * Private constructor.
     *
     * @param infoFromReadVersion
     *          The entire version info line received from the reader, 64 characters long.
     */
    private FileVersionInfo(String infoFromReadVersion)
    {
        LogUtils.write("READERVERSIONINFO", infoFromReadVersion);
        /*
         * Fixed positions in the version line; the fields after the file serial number depend on
         * the file level.
         */
        platform = infoFromReadVersion.substring(0, 5);

        subPlatform = infoFromReadVersion.substring(6, 10);

        fileType = infoFromReadVersion.substring(11, 16);

        customerId = infoFromReadVersion.substring(16, 20);

        fileLevel = infoFromReadVersion.substring(21, 22);

        fileSN = infoFromReadVersion.substring(23, 26);

        // Switching on a String compares with equals; fileLevel is never null here because it
        // comes from substring.
        switch (fileLevel)
        {
            case "F":
            case "B":
            {
                // F and B files carry a compatibility matrix at 37-41, which moves the version
                // flag to 42-44.
                version = infoFromReadVersion.substring(32, 36);
                compatibilityMatrix = infoFromReadVersion.substring(37, 41);
                verFlag = infoFromReadVersion.substring(42, 44);
                year = FileVersionInfo.UNSPECIFIED_VALUE;
                month = FileVersionInfo.UNSPECIFIED_VALUE;
                day = FileVersionInfo.UNSPECIFIED_VALUE;
                maintainerId = FileVersionInfo.UNSPECIFIED_VALUE;
                dependVer = FileVersionInfo.UNSPECIFIED_VALUE;
            }
            break;

            case "D":
            {
                version = FileVersionInfo.UNSPECIFIED_VALUE;
                verFlag = FileVersionInfo.UNSPECIFIED_VALUE;
                compatibilityMatrix = FileVersionInfo.UNSPECIFIED_VALUE;
                year = FileVersionInfo.UNSPECIFIED_VALUE;
                month = FileVersionInfo.UNSPECIFIED_VALUE;
                day = FileVersionInfo.UNSPECIFIED_VALUE;
                maintainerId = FileVersionInfo.UNSPECIFIED_VALUE;
                dependVer = FileVersionInfo.UNSPECIFIED_VALUE;
            }
            break;

            case "P":
            {
                version = infoFromReadVersion.substring(32, 36);
                // P files have no compatibility matrix, so the two-character flag sits right after
                // the version at 37-39.
                verFlag = infoFromReadVersion.substring(37, 39);
                compatibilityMatrix = FileVersionInfo.UNSPECIFIED_VALUE;
                year = FileVersionInfo.UNSPECIFIED_VALUE;
                month = FileVersionInfo.UNSPECIFIED_VALUE;
                day = FileVersionInfo.UNSPECIFIED_VALUE;
                maintainerId = FileVersionInfo.UNSPECIFIED_VALUE;
                dependVer = FileVersionInfo.UNSPECIFIED_VALUE;
            }
            break;

            // Unknown levels, like D, keep only the fixed-position fields and leave the rest
            // empty.
            default:
            {
                version = FileVersionInfo.UNSPECIFIED_VALUE;
                verFlag = FileVersionInfo.UNSPECIFIED_VALUE;
                compatibilityMatrix = FileVersionInfo.UNSPECIFIED_VALUE;
                year = FileVersionInfo.UNSPECIFIED_VALUE;
                month = FileVersionInfo.UNSPECIFIED_VALUE;
                day = FileVersionInfo.UNSPECIFIED_VALUE;
                maintainerId = FileVersionInfo.UNSPECIFIED_VALUE;
                dependVer = FileVersionInfo.UNSPECIFIED_VALUE;
            }
            break;

        }
    }

    /**
     * Decode a sequence of bytes in UTF-8.
     *
     * @param bytes
     *          The sequence of bytes to be returned in string format.
     * @return The decoded string, or an empty string if decoding fails.
     */
    private String decodeUtf8(byte[] bytes)
    {
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogUtils.write(logTag, e);
        }
        // Reached only if UTF-8 is reported unsupported; the field then becomes the empty string.
        return FileVersionInfo.UNSPECIFIED_VALUE;
    }

    /**
     * Class instance factory creating a new instance from a JSON formatted string.
     * Keys that are missing leave the corresponding field null.
     *
     * @param jsonFormattedString
     *          Version information in JSON format.
     * @return A new FileVersionInfo initialized from values in the JSON formatted string
     * @throws JSONException If the string is not valid JSON or a value cannot be read.
     */
    public static FileVersionInfo newInstanceFromJson(String jsonFormattedString)
            throws JSONException
    {
        try
        {
            return new FileVersionInfo(new JSONObject(jsonFormattedString));
        }
        catch (JSONException e)
        {
            // The original exception is replaced, so its detail message is lost.
            throw new JSONException("Parse failed. Invalid JSON format.");
        }
    }

    /**
     * Private constructor initializing the instance from a JSON object.
     *
     * @param jsonObject
     *          The JSON object to extract the version information from.
     *
     * @throws JSONException If a value contained in the JSONObject cannot be read.
     */
    private FileVersionInfo(JSONObject jsonObject) throws JSONException
    {
        String platform_ = null;
        if (jsonObject.has(FileVersionInfo.PLATFORM))
            platform_ = jsonObject.getString(FileVersionInfo.PLATFORM);

        String subPlatform_ = null;
        if (jsonObject.has(FileVersionInfo.SUBPLATFORM))
            subPlatform_ = jsonObject.getString(FileVersionInfo.SUBPLATFORM);

        String fileType_ = null;
        if (jsonObject.has(FileVersionInfo.FILE_TYPE))
            fileType_ = jsonObject.getString(FileVersionInfo.FILE_TYPE);

        String fileLevel_ = null;
        if (jsonObject.has(FileVersionInfo.FILE_LEVEL))
            fileLevel_ = jsonObject.getString(FileVersionInfo.FILE_LEVEL);

        String year_ = null;
        if (jsonObject.has(FileVersionInfo.YEAR))
            year_ = jsonObject.getString(FileVersionInfo.YEAR);

        String month_ = null;
        if (jsonObject.has(FileVersionInfo.MONTH))
            month_ = jsonObject.getString(FileVersionInfo.MONTH);

        String day_ = null;
        if (jsonObject.has(FileVersionInfo.DAY))
            day_ = jsonObject.getString(FileVersionInfo.DAY);

        String version_ = null;
        if (jsonObject.has(FileVersionInfo.VERSION))
            version_ = jsonObject.getString(FileVersionInfo.VERSION);

        String verFlag_ = null;
        if (jsonObject.has(FileVersionInfo.VERSION_FLAG))
            verFlag_ = jsonObject.getString(FileVersionInfo.VERSION_FLAG);

        String maintainerId_ = null;
        if (jsonObject.has(FileVersionInfo.MAINTAINER_ID))
            maintainerId_ = jsonObject.getString(FileVersionInfo.MAINTAINER_ID);

        String dependVer_ = null;
        if (jsonObject.has(FileVersionInfo.DEPEND_VERSION))
            dependVer_ = jsonObject.getString(FileVersionInfo.DEPEND_VERSION);

        String fileSN_ = null;
        if (jsonObject.has(FileVersionInfo.FILE_SN))
            fileSN_ = jsonObject.getString(FileVersionInfo.FILE_SN);

        String customerId_ = null;
        if (jsonObject.has(FileVersionInfo.CUSTOMER_ID))
            customerId_ = jsonObject.getString(FileVersionInfo.CUSTOMER_ID);

        String compatibilityMatrix_ = null;
        if (jsonObject.has(FileVersionInfo.COMPATIBILITY_MATRIX))
            compatibilityMatrix_ = jsonObject.getString(FileVersionInfo.COMPATIBILITY_MATRIX);

        // Fields are final, so values are gathered in locals first and each field is assigned
        // exactly once.
        platform = platform_;
        subPlatform = subPlatform_;
        fileType = fileType_;
        fileLevel = fileLevel_;
        year = year_;
        month = month_;
        day = day_;
        version = version_;
        verFlag = verFlag_;
        maintainerId = maintainerId_;
        dependVer = dependVer_;
        fileSN = fileSN_;
        this.customerId = customerId_;
        this.compatibilityMatrix = compatibilityMatrix_;
    }

    /**
     * Return true if the trimmed fileType strings are identical.
     *
     * @param rhsVersionInfo
     *          The instance on the right hand side of the expression to be compared with
     * @return true if rhsVersionInfo is not null and its trimmed fileType equals this one
     */
    public boolean namePortionMatches(FileVersionInfo rhsVersionInfo)
    {
        // Throws NullPointerException if either fileType is null, which can happen for instances
        // read from JSON.
        return rhsVersionInfo != null && rhsVersionInfo.fileType.trim().equals(this.fileType.trim());
    }

    /**
     * Compares the trimmed version, and the trimmed verFlag when the versions are equal.
     *
     * @param rhsVersionInfo
     *          The instance on the right hand side of the expression to be compared with
     * @return 1 if this version is greater or rhsVersionInfo is null, -1 if it is smaller, otherwise
     *          the result of comparing the verFlag strings.
     */
    public int compareWith(FileVersionInfo rhsVersionInfo)
    {
        int result = 1;
        if (rhsVersionInfo != null)
        {
            // Comparison is lexicographic on strings, not numeric: "0010" is greater than "0009",
            // but "10" is less than "9".
            int cmp = this.version.trim().compareTo(rhsVersionInfo.version.trim());
            if (cmp > 0)
                result = 1;
            else if (cmp == 0)
                result = this.verFlag.trim().compareTo(rhsVersionInfo.verFlag.trim());
            else
                result = -1;
        }
        return result;
    }

    @Override
    public String toString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            if (platform != null)
                jsonObject.put(FileVersionInfo.PLATFORM, platform);
            if (subPlatform != null)
                jsonObject.put(FileVersionInfo.SUBPLATFORM, subPlatform);
            if (fileType != null)
                jsonObject.put(FileVersionInfo.FILE_TYPE, fileType);
            if (fileLevel != null)
                jsonObject.put(FileVersionInfo.FILE_LEVEL, fileLevel);
            if (year != null)
                jsonObject.put(FileVersionInfo.YEAR, year);
            if (month != null)
                jsonObject.put(FileVersionInfo.MONTH, month);
            if (day != null)
                jsonObject.put(FileVersionInfo.DAY, day);
            if (version != null)
                jsonObject.put(FileVersionInfo.VERSION, version);
            if (verFlag != null)
                jsonObject.put(FileVersionInfo.VERSION_FLAG, verFlag);
            if (maintainerId != null)
                jsonObject.put(FileVersionInfo.MAINTAINER_ID, maintainerId);
            if (dependVer != null)
                jsonObject.put(FileVersionInfo.DEPEND_VERSION, dependVer);
            if (fileSN != null)
                jsonObject.put(FileVersionInfo.FILE_SN, fileSN);
            if (customerId != null)
                jsonObject.put(FileVersionInfo.CUSTOMER_ID, customerId);
            if (compatibilityMatrix != null)
                jsonObject.put(FileVersionInfo.COMPATIBILITY_MATRIX, compatibilityMatrix);
        }
        catch (JSONException e)
        {
            LogUtils.write(logTag, e);
        }
        return jsonObject.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Fields are combined in the same order as equals compares them; both must be updated
        // together when a field is added.
        result = prime * result + ((compatibilityMatrix == null) ? 0 : compatibilityMatrix.hashCode());
        result = prime * result + ((customerId == null) ? 0 : customerId.hashCode());
        result = prime * result + ((day == null) ? 0 : day.hashCode());
        result = prime * result + ((dependVer == null) ? 0 : dependVer.hashCode());
        result = prime * result + ((fileLevel == null) ? 0 : fileLevel.hashCode());
        result = prime * result + ((fileSN == null) ? 0 : fileSN.hashCode());
        result = prime * result + ((fileType == null) ? 0 : fileType.hashCode());
        result = prime * result + ((maintainerId == null) ? 0 : maintainerId.hashCode());
        result = prime * result + ((month == null) ? 0 : month.hashCode());
        result = prime * result + ((platform == null) ? 0 : platform.hashCode());
        result = prime * result + ((subPlatform == null) ? 0 : subPlatform.hashCode());
        result = prime * result + ((verFlag == null) ? 0 : verFlag.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((year == null) ? 0 : year.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileVersionInfo other = (FileVersionInfo) obj;
        if (compatibilityMatrix == null)
        {
            if (other.compatibilityMatrix != null)
                return false;
        }
        else if (!compatibilityMatrix.equals(other.compatibilityMatrix))
            return false;
        if (customerId == null)
        {
            if (other.customerId != null)
                return false;
        }
        else if (!customerId.equals(other.customerId))
            return false;
        if (day == null)
        {
            if (other.day != null)
                return false;
        }
        else if (!day.equals(other.day))
            return false;
        if (dependVer == null)
        {
            if (other.dependVer != null)
                return false;
        }
        else if (!dependVer.equals(other.dependVer))
            return false;
        if (fileLevel == null)
        {
            if (other.fileLevel != null)
                return false;
        }
        else if (!fileLevel.equals(other.fileLevel))
            return false;
        if (fileSN == null)
        {
            if (other.fileSN != null)
                return false;
        }
        else if (!fileSN.equals(other.fileSN))
            return false;
        if (fileType == null)
        {
            if (other.fileType != null)
                return false;
        }
        else if (!fileType.equals(other.fileType))
            return false;
        if (maintainerId == null)
        {
            if (other.maintainerId != null)
                return false;
        }
        else if (!maintainerId.equals(other.maintainerId))
            return false;
        if (month == null)
        {
            if (other.month != null)
                return false;
        }
        else if (!month.equals(other.month))
            return false;
        if (platform == null)
        {
            if (other.platform != null)
                return false;
        }
        else if (!platform.equals(other.platform))
            return false;
        if (subPlatform == null)
        {
            if (other.subPlatform != null)
                return false;
        }
        else if (!subPlatform.equals(other.subPlatform))
            return false;
        if (verFlag == null)
        {
            if (other.verFlag != null)
                return false;
        }
        else if (!verFlag.equals(other.verFlag))
            return false;
        if (version == null)
        {
            if (other.version != null)
                return false;
        }
        else if (!version.equals(other.version))
            return false;
        if (year == null)
        {
            if (other.year != null)
                return false;
        }
        else if (!year.equals(other.year))
            return false;
        return true;
    }
}
