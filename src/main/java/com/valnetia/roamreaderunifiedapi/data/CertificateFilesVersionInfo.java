/*
 * Holds the version lines of seven reader certificate files and details of four certificates, each
 * parsed from reader text when it is set. The private constructor means instances come only from
 * the Builder. Its setters each parse one string, through FileVersionInfo.newInstance or
 * CertificateInfo.newInstance, straight into a single shared instance, and build hands that
 * instance back. Fields whose setter is never called stay null, so callers of the getters must
 * allow for null.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * Class containing the versions of the reader's certificate files and its certificates.
 */
public final class CertificateFilesVersionInfo implements Serializable {
    /**
     * The seven file version fields are filled only by the Builder's matching setters, each from
     * one version line.
     */
    private FileVersionInfo flrcVersion;
    private FileVersionInfo fsrcVersion;
    private FileVersionInfo alrcVersion;
    private FileVersionInfo asrcVersion;
    private FileVersionInfo brcVersion;
    private FileVersionInfo ercVersion;
    private FileVersionInfo tarcVersion;
    /**
     * The four certificate fields are filled only by the Builder's certificate setters, each from
     * one line.
     */
    private CertificateInfo imsRootCa;
    private CertificateInfo rkmsSigningCertificate;
    private CertificateInfo rkmsEncryptionCertificate;
    private CertificateInfo customerCertificate;

    /**
     * Private, so the only way to get an instance is through Builder.build.
     */
    private CertificateFilesVersionInfo() {
    }

    public FileVersionInfo getFlrcVersion() {
        return flrcVersion;
    }

    public FileVersionInfo getFsrcVersion() {
        return fsrcVersion;
    }

    public FileVersionInfo getAlrcVersion() {
        return alrcVersion;
    }

    public FileVersionInfo getAsrcVersion() {
        return asrcVersion;
    }

    public FileVersionInfo getBrcVersion() {
        return brcVersion;
    }

    public FileVersionInfo getErcVersion() {
        return ercVersion;
    }

    public FileVersionInfo getTarcVersion() {
        return tarcVersion;
    }

    public CertificateInfo getImsRootCa() {
        return imsRootCa;
    }

    public CertificateInfo getRkmsSigningCertificate() {
        return rkmsSigningCertificate;
    }

    public CertificateInfo getRkmsEncryptionCertificate() {
        return rkmsEncryptionCertificate;
    }

    public CertificateInfo getCustomerCertificate() {
        return customerCertificate;
    }

    /**
     * The version setters take 64-character file version lines, the certificate setters
     * "commonName;oid;date" lines.
     */
    public static class Builder {
        /**
         * Every setter writes into this one object, and build returns it without copying. A setter
         * called after build therefore changes an object that has already been handed out, and
         * calling build twice gives the same object both times.
         */
        private final CertificateFilesVersionInfo info = new CertificateFilesVersionInfo();

        /**
         * Calling a setter twice keeps only the second value, because each call replaces the field
         * with a newly parsed object.
         */
        public Builder flrcVersion(final String flrcVersion) {
            info.flrcVersion = FileVersionInfo.newInstance(flrcVersion);
            return this;
        }

        public Builder fsrcVersion(final String fsrcVersion) {
            info.fsrcVersion = FileVersionInfo.newInstance(fsrcVersion);
            return this;
        }

        public Builder alrcVersion(final String alrcVersion) {
            info.alrcVersion = FileVersionInfo.newInstance(alrcVersion);
            return this;
        }

        public Builder asrcVersion(final String asrcVersion) {
            info.asrcVersion = FileVersionInfo.newInstance(asrcVersion);
            return this;
        }

        public Builder brcVersion(final String brcVersion) {
            info.brcVersion = FileVersionInfo.newInstance(brcVersion);
            return this;
        }

        public Builder ercVersion(final String ercVersion) {
            info.ercVersion = FileVersionInfo.newInstance(ercVersion);
            return this;
        }

        public Builder tarcVersion(final String tarcVersion) {
            info.tarcVersion = FileVersionInfo.newInstance(tarcVersion);
            return this;
        }

        public Builder imsRootCa(final String imsRootCa) {
            info.imsRootCa = CertificateInfo.newInstance(imsRootCa);
            return this;
        }

        public Builder rkmsSigningCertificate(final String rkmsSigningCertificate) {
            info.rkmsSigningCertificate = CertificateInfo.newInstance(rkmsSigningCertificate);
            return this;
        }

        public Builder rkmsEncryptionCertificate(final String rkmsEncryptionCertificate) {
            info.rkmsEncryptionCertificate = CertificateInfo.newInstance(rkmsEncryptionCertificate);
            return this;
        }

        public Builder customerCertificate(final String customerCertificate) {
            info.customerCertificate = CertificateInfo.newInstance(customerCertificate);
            return this;
        }

        /**
         * No check is made that any field was set, so an unused Builder returns an object whose
         * getters all return null.
         */
        public CertificateFilesVersionInfo build() {
            return info;
        }
    }
}
