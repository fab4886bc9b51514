package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Class to Store a Public Key
 *
 */
public final class PublicKey implements Serializable {

	private String rid;
	private String caPublicKeyIndex;
	private String publicKey;
	private String exponent;
	private String checksum;

	/**
	 * Construct a Public Key Object
	 */
	public PublicKey() {
	}

	/**
	 * Construct a Public Key Object
	 * 
	 */
	public PublicKey(String RID, String CAPublicKeyIndex, String key,
			String exponentOfPublicKey) {
		this(RID, CAPublicKeyIndex, key, exponentOfPublicKey, null);
	}

	/**
	 * Construct a Public Key Object
	 * 
	 */
	public PublicKey(String RID, String CAPublicKeyIndex, String key,
			String exponentOfPublicKey, String checksum) {
		this.rid = RID;
		this.caPublicKeyIndex = CAPublicKeyIndex;
		this.publicKey = key;
		this.exponent = exponentOfPublicKey;
		this.checksum = checksum;
	}

	/**
	 * Get RID
	 */
	public String getRID() {
		return rid;
	}

	/**
	 * Get CA Public Key Index
	 */
	public String getCAPublicKeyIndex() {
		return caPublicKeyIndex;
	}

	/**
	 * Get Public Key
	 */
	public String getKey() {
		return publicKey;
	}

	/**
	 * Get Exponent of Public Key
	 */
	public String getExponentOfPublicKey() {
		return exponent;
	}

	/**
	 * Get Checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * Get Formatted String<br>
	 * A formatted string contains in the following order: RID, Key Index,
	 * Length of Public Key, Public Key, Exponent of Public Key, Checksum
	 * 
	 * @return Formatted String
	 */
	public String getFormattedString() {
		StringBuilder sb = new StringBuilder();
		// Getters return null as given, and StringBuilder then appends the text "null". A null key
		// throws NullPointerException from the length call.
		sb.append(getRID());
		sb.append(getCAPublicKeyIndex());
		// The length byte is half the hex string's length, i.e. the key size in bytes. For
		// example, a 256-character key gives "80". An odd length is rounded down.
		sb.append(String.format("%02X", (getKey().length() / 2)));
		sb.append(getKey());
		// The exponent 65537, written with or without a leading zero, is sent as the single marker
		// "FF". Any other exponent is appended as given.
		if ("010001".equals(this.exponent) || "10001".equals(this.exponent)) {
			sb.append("FF");
		} else {
			sb.append(getExponentOfPublicKey());
		}
		// A null or empty checksum becomes 40 zero characters, the width of a 20-byte checksum in
		// hex.
		if (!TextUtils.isEmpty(getChecksum()))
			sb.append(getChecksum());
		else
			sb.append("0000000000000000000000000000000000000000");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((caPublicKeyIndex == null) ? 0 : caPublicKeyIndex.hashCode());
		result = prime * result
				+ ((checksum == null) ? 0 : checksum.hashCode());
		result = prime * result
				+ ((exponent == null) ? 0 : exponent.hashCode());
		result = prime * result
				+ ((publicKey == null) ? 0 : publicKey.hashCode());
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PublicKey other = (PublicKey) obj;
		if (caPublicKeyIndex == null) {
			if (other.caPublicKeyIndex != null)
				return false;
		} else if (!caPublicKeyIndex.equals(other.caPublicKeyIndex))
			return false;
		if (checksum == null) {
			if (other.checksum != null)
				return false;
		} else if (!checksum.equals(other.checksum))
			return false;
		if (exponent == null) {
			if (other.exponent != null)
				return false;
		} else if (!exponent.equals(other.exponent))
			return false;
		if (publicKey == null) {
			if (other.publicKey != null)
				return false;
		} else if (!publicKey.equals(other.publicKey))
			return false;
		if (rid == null) {
			if (other.rid != null)
				return false;
		} else if (!rid.equals(other.rid))
			return false;
		return true;
	}
}
