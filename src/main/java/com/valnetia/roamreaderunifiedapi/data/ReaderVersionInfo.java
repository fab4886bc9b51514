/*
 * Holds a reader's version details. These are plain strings for hardware, key, PED, EMV kernel,
 * font, serial number and Bluetooth address, plus FileVersionInfo records for the boot file, the
 * control file and lists of user and parameter files. Instances are made only through the nested
 * Builder. The Builder turns raw version strings into FileVersionInfo records via
 * FileVersionInfo.newInstance and writes them into a private scratch instance. On build() it
 * copies that instance's fields into a new one. A built instance offers getters, a name-based
 * lookup across all its file records, and JSON output from toString. Equality treats the two file
 * lists as sets of elements.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing the reader's version information.
 *
 */
public final class ReaderVersionInfo implements Serializable {
    public static final String BOOT_FILE = "BOOT";

    public static final String CTRL_FILE = "CTRL";

    public static final String USER_FILE = "USER";


    private FileVersionInfo bootFileVersion;
    private FileVersionInfo controlFileVersion;
    /**
     * The two list fields stay null unless the matching builder method was called;
     * getFileVersionInfoFor and toString both allow for that.
     */
    private List<FileVersionInfo> userFileVersions;
    private List<FileVersionInfo> parameterFileVersions;
    private String keyVersion;
    private String pedVersion;
    private String emvKernelVersion;
    private String hardwareType;
    private String fontFileVersion;
    private String productSerialNumber;
    private String bluetoothMacAddress;


    /**
     * Create an instance of {@code ReaderVersionInfo} with all null member variables.
     */
    private ReaderVersionInfo() {
    }

    /**
     * Copies each field from the builder's scratch instance. The list fields are assigned by
     * reference, so two build() calls on one builder share the same list objects.
     */
    private ReaderVersionInfo(Builder builder) {
        setHardwareType(builder.versionInfo.getHardwareType());
        setBootFileVersion(builder.versionInfo.getBootFileVersion());
        setControlFileVersion(builder.versionInfo.getControlFileVersion());
        setUserFileVersions(builder.versionInfo.getUserFileVersions());
        setParameterFileVersions(builder.versionInfo.getParameterFileVersions());
        setKeyVersion(builder.versionInfo.getKeyVersion());
        setPedVersion(builder.versionInfo.getPedVersion());
        setFontFileVersion(builder.versionInfo.getFontFileVersion());
        setProductSerialNumber(builder.versionInfo.getProductSerialNumber());
        setBluetoothMacAddress(builder.versionInfo.getBluetoothMacAddress());
        setEmvKernelVersion(builder.versionInfo.getEmvKernelVersion());
    }

    /**
     * A getter method for {@code FileVersionInfo} instance of the passed in {@code fileVersionInfo}.
     *
     * @param fileVersionInfo a {@code FileVersionInfo} instance that is used to find a matching
     *                        {@code FileVersionInfo} instance belonging to this {@code ReaderVersionInfo} instance.
     * @return a {@code FileVersionInfo} instance if found, {@code null} otherwise.
     */
    public FileVersionInfo getFileVersionInfoFor(final FileVersionInfo fileVersionInfo) {
        // The search order is boot, control, each user file, then each parameter file, and the
        // first record whose name portion matches wins. A name present in two places therefore
        // resolves to the earlier one. A null argument throws NullPointerException here, since the
        // method is called on it.
        if (fileVersionInfo.namePortionMatches(bootFileVersion)) {
            return bootFileVersion;
        }
        if (fileVersionInfo.namePortionMatches(controlFileVersion)) {
            return controlFileVersion;
        }

        // A user or parameter list that was never set on the builder is null and is treated as
        // empty.
        for (final FileVersionInfo obj : userFileVersions == null
                ? new ArrayList<FileVersionInfo>() : userFileVersions) {
            if (fileVersionInfo.namePortionMatches(obj)) {
                return obj;
            }
        }

        for (final FileVersionInfo obj : parameterFileVersions == null
                ? new ArrayList<FileVersionInfo>() : parameterFileVersions) {
            if (fileVersionInfo.namePortionMatches(obj)) {
                return obj;
            }
        }

        // Reached when nothing matches, including when both lists are null and neither single
        // record matches.
        return null;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public FileVersionInfo getBootFileVersion() {
        return bootFileVersion;
    }

    public FileVersionInfo getControlFileVersion() {
        return controlFileVersion;
    }

    public List<FileVersionInfo> getUserFileVersions() {
        return userFileVersions;
    }

    public List<FileVersionInfo> getParameterFileVersions() {
        return parameterFileVersions;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public String getPedVersion() {
        return pedVersion;
    }

    public String getFontFileVersion() {
        return fontFileVersion;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public String getEmvKernelVersion() {
        return emvKernelVersion;
    }

    private void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    private void setBootFileVersion(FileVersionInfo bootFileVersion) {
        this.bootFileVersion = bootFileVersion;
    }

    private void setControlFileVersion(FileVersionInfo controlFileVersion) {
        this.controlFileVersion = controlFileVersion;
    }

    private void setUserFileVersions(List<FileVersionInfo> userFileVersions) {
        this.userFileVersions = userFileVersions;
    }

    private void setParameterFileVersions(List<FileVersionInfo> parameterFileVersions) {
        this.parameterFileVersions = parameterFileVersions;
    }

    private void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    private void setPedVersion(String pedVersion) {
        this.pedVersion = pedVersion;
    }

    private void setFontFileVersion(String fontFileVersion) {
        this.fontFileVersion = fontFileVersion;
    }

    private void setProductSerialNumber(String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
    }

    private void setBluetoothMacAddress(String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    private void setEmvKernelVersion(String emvKernelVersion) {
        this.emvKernelVersion = emvKernelVersion;
    }

    public static class Builder {
        /**
         * The scratch instance that every builder method writes into. build() copies from it but
         * never replaces it, so the builder stays usable after building.
         */
        private ReaderVersionInfo versionInfo;

        /**
         * Hardware type is the one value the builder takes up front; every other field stays null
         * until its method is called.
         */
        public Builder(String hardwareType) {
            versionInfo = new ReaderVersionInfo();
            versionInfo.setHardwareType(hardwareType);
        }

        /**
         * Each call replaces the previous value. Calling it again after build() changes only the
         * scratch instance, not an object already built.
         */
        public Builder bootFileVersion(final String bootFileVersion) {
            versionInfo.setBootFileVersion(FileVersionInfo.newInstance(bootFileVersion));
            return this;
        }

        public Builder controlFileVersion(final String controlFileVersion) {
            versionInfo.setControlFileVersion(FileVersionInfo.newInstance(controlFileVersion));
            return this;
        }

        /**
         * The strings are converted at once, in their given order. A null list throws
         * NullPointerException inside toFileVersionList.
         */
        public Builder userFileVersions(final List<String> userFileVersions) {
            versionInfo.setUserFileVersions(toFileVersionList(userFileVersions));
            return this;
        }

        public Builder parameterFileVersions(final List<String> parameterFileVersions) {
            versionInfo.setParameterFileVersions(toFileVersionList(parameterFileVersions));
            return this;
        }

        public Builder keyVersion(final String keyVersion) {
            versionInfo.setKeyVersion(keyVersion);
            return this;
        }

        public Builder pedVersion(final String pedVersion) {
            versionInfo.setPedVersion(pedVersion);
            return this;
        }

        public Builder emvKernelVersion(final String emvKernelVersion) {
            versionInfo.setEmvKernelVersion(emvKernelVersion);
            return this;
        }

        public Builder fontFileVersion(final String fontFileVersion) {
            versionInfo.setFontFileVersion(fontFileVersion);
            return this;
        }

        public Builder productSerialNumber(final String productSerialNumber) {
            versionInfo.setProductSerialNumber(productSerialNumber);
            return this;
        }

        public Builder bluetoothMacAddress(final String bluetoothMacAddress) {
            versionInfo.setBluetoothMacAddress(bluetoothMacAddress);
            return this;
        }

        /**
         * Builds a new list sized to the input, with one FileVersionInfo per string in the same
         * order. An empty input gives an empty, non-null list, which toString then leaves out.
         */
        private ArrayList<FileVersionInfo> toFileVersionList(final List<String> versionStrings) {
            final ArrayList<FileVersionInfo> fileVersionInfoList =
                    new ArrayList<>(versionStrings.size());

            for (final String infoString : versionStrings) {
                fileVersionInfoList.add(FileVersionInfo.newInstance(infoString));
            }

            return fileVersionInfoList;
        }

        /**
         * May be called more than once; each call produces a separate ReaderVersionInfo from the
         * builder's current values.
         */
        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }

    @Override
    public String toString() {
        // Only non-null fields are written; a null field is left out rather than given a JSON
        // null.
        JSONObject result = new JSONObject();
        try {
            if (getEmvKernelVersion() != null) {
                result.put("emv_kernel_version", getEmvKernelVersion());
            }

            if (getHardwareType() != null) {
                result.put("hardware_type", getHardwareType());
            }

            if (getPedVersion() != null) {
                result.put("ped_version", getPedVersion());
            }

            if (getKeyVersion() != null) {
                result.put("key_version", getKeyVersion());
            }

            if (getFontFileVersion() != null) {
                result.put("font_file_version", getFontFileVersion());
            }

            if (getProductSerialNumber() != null) {
                result.put("product_serial_number", getProductSerialNumber());
            }

            if (getBluetoothMacAddress() != null) {
                result.put("bluetooth_mac_address", getBluetoothMacAddress());
            }

            if (getBootFileVersion() != null) {
                FileVersionInfo bootFileVersionInfo = getBootFileVersion();
                // The nested record is written by parsing its own toString output as a JSON
                // object. If that output is not a JSON object, the JSONException jumps to the
                // catch below and every field after this point is left out.
                result.put("boot_file_version", new JSONObject(bootFileVersionInfo.toString()));
            }

            if (getControlFileVersion() != null) {
                FileVersionInfo controlFileVersionInfo = getControlFileVersion();
                result.put("control_file_version", new JSONObject(controlFileVersionInfo.toString()));
            }

            // The array key is written only when at least one entry is non-null. Null entries are
            // skipped, so a list holding only nulls adds nothing.
            if (null != getUserFileVersions() && getUserFileVersions().size() != 0) {
                JSONArray userFileVersionArray = new JSONArray();
                for (FileVersionInfo userFileArray: getUserFileVersions()) {
                    if (userFileArray != null) {
                        userFileVersionArray.put(new JSONObject(userFileArray.toString()));
                    }
                }
                if (userFileVersionArray.length() != 0) {
                    result.put("user_file_version", userFileVersionArray);
                }
            }

            // Same rules as the user file list: an empty list, or one holding only nulls, adds no
            // key.
            if (null != getParameterFileVersions() && getParameterFileVersions().size() != 0) {
                JSONArray paramFileVersionArray = new JSONArray();
                for (FileVersionInfo paramFileVersion: getParameterFileVersions()) {
                    if (paramFileVersion != null) {
                        paramFileVersionArray.put(new JSONObject(paramFileVersion.toString()));
                    }
                }
                if (paramFileVersionArray.length() != 0) {
                    result.put("parameter_file_version", paramFileVersionArray);
                }
            }

        } catch (JSONException e) {
            // On a JSON error the stack trace is printed, and the fields collected so far are
            // still returned.
            e.printStackTrace();
        }

        return result.toString();
    }

    @Override
    public int hashCode() {
        // Combines all eleven fields in alphabetical field order with the usual multiply-by-31
        // scheme. A null field counts as 0, and the list fields contribute their List.hashCode.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((bluetoothMacAddress == null) ? 0 : bluetoothMacAddress.hashCode());
        result = prime * result + ((bootFileVersion == null) ? 0 : bootFileVersion.hashCode());
        result = prime * result
                + ((controlFileVersion == null) ? 0 : controlFileVersion.hashCode());
        result = prime * result + ((emvKernelVersion == null) ? 0 : emvKernelVersion.hashCode());
        result = prime * result + ((fontFileVersion == null) ? 0 : fontFileVersion.hashCode());
        result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
        result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
        result = prime * result
                + ((parameterFileVersions == null) ? 0 : parameterFileVersions.hashCode());
        result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
        result = prime * result
                + ((productSerialNumber == null) ? 0 : productSerialNumber.hashCode());
        result = prime * result + ((userFileVersions == null) ? 0 : userFileVersions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Each scalar and single-record field is compared null-safely: both null counts as equal,
        // and one null as different.
        ReaderVersionInfo other = (ReaderVersionInfo) obj;
        if (bluetoothMacAddress == null) {
            if (other.bluetoothMacAddress != null) {
                return false;
            }
        } else if (!bluetoothMacAddress.equals(other.bluetoothMacAddress)) {
            return false;
        }
        if (bootFileVersion == null) {
            if (other.bootFileVersion != null) {
                return false;
            }
        } else if (!bootFileVersion.equals(other.bootFileVersion)) {
            return false;
        }
        if (controlFileVersion == null) {
            if (other.controlFileVersion != null) {
                return false;
            }
        } else if (!controlFileVersion.equals(other.controlFileVersion)) {
            return false;
        }
        if (emvKernelVersion == null) {
            if (other.emvKernelVersion != null) {
                return false;
            }
        } else if (!emvKernelVersion.equals(other.emvKernelVersion)) {
            return false;
        }
        if (fontFileVersion == null) {
            if (other.fontFileVersion != null) {
                return false;
            }
        } else if (!fontFileVersion.equals(other.fontFileVersion)) {
            return false;
        }
        if (hardwareType == null) {
            if (other.hardwareType != null) {
                return false;
            }
        } else if (!hardwareType.equals(other.hardwareType)) {
            return false;
        }
        if (keyVersion == null) {
            if (other.keyVersion != null) {
                return false;
            }
        } else if (!keyVersion.equals(other.keyVersion)) {
            return false;
        }
        // The file lists are compared by mutual containsAll rather than List.equals, so order and
        // repeats are ignored. [A, A, B] equals [B, A], while [A] and [A, B] differ because the
        // second holds B. Element matching relies on FileVersionInfo.equals.
        if (parameterFileVersions == null) {
            if (other.parameterFileVersions != null) {
                return false;
            }
        } else if (other.parameterFileVersions == null
                || !(parameterFileVersions.containsAll(other.parameterFileVersions)
                && other.parameterFileVersions.containsAll(parameterFileVersions))) {
            return false;
        }
        if (pedVersion == null) {
            if (other.pedVersion != null) {
                return false;
            }
        } else if (!pedVersion.equals(other.pedVersion)) {
            return false;
        }
        if (productSerialNumber == null) {
            if (other.productSerialNumber != null) {
                return false;
            }
        } else if (!productSerialNumber.equals(other.productSerialNumber)) {
            return false;
        }
        // Compared the same way as the parameter list, so a null list matches only another null
        // list, never an empty one.
        if (userFileVersions == null) {
            if (other.userFileVersions != null) {
                return false;
            }
        } else if (other.userFileVersions == null
                || !(userFileVersions.containsAll(other.userFileVersions)
                && other.userFileVersions.containsAll(userFileVersions))) {
            return false;
        }
        return true;
    }

}
