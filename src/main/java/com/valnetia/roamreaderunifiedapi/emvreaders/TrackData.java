/*
 * Base type for parsed track data. It holds the fields a subclass fills in, plus derived masked
 * and last-four views of the account number.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.regex.Matcher;

abstract class TrackData implements Serializable {
	protected String formatCode;
	protected String accountNumber;
	protected String expirationDate;
	protected String cardholderName;
	protected String discretionaryData;
	private final String rawData;
	
	/**
	 * Returns null when i is above groupCount or the group did not take part in the match. For
	 * example, with 7 groups, i = 7 passes the check.
	 */
	protected static String safeGroup(Matcher match, int i) {
		String value = null;
		
		if (match.groupCount() > i-1)
			value = match.group(i);
		
		return value;
	}
	
	protected TrackData(String data) {
		this.rawData = data;
	}
	
	public String getFormatCode() {
		return formatCode;
	}
	
	public String getAccountNumber() {
		return accountNumber;
	}	
	
 	public String getLastFour() {
		String lastFourDigits = "";
		
		// An account number of four or fewer characters, or null, gives an empty string.
		if (null != accountNumber && accountNumber.length() > 4) 
			lastFourDigits = accountNumber.substring(accountNumber.length() - 4);
		
		return lastFourDigits;
	}
	
	public String getCardholderName() {
		return cardholderName;
	}
	
	public String getExpirationDate() {
		return expirationDate;
	}
	
	public String getMaskedAccountNumber() {
		String masked = "";
		
		// Keeps the first six and last four characters and stars the rest. A 16-digit number gives
		// 6 digits, 6 stars, then 4 digits. Numbers of ten or fewer characters give an empty
		// string.
		if (null != accountNumber && accountNumber.length() > 10) {
			StringBuilder sb = new StringBuilder();
			sb.append(accountNumber.substring(0, 6));
			for (int i=0; i<accountNumber.length()-10; i++) {
				sb.append("*");
			}
			sb.append(accountNumber.substring(accountNumber.length()-4));
			masked = sb.toString();
		}
		
		return masked;
	}

	public String getRawData() {
		return rawData;
	}

	@Override
    public String toString() {
    	return  "Track1Data:" +
				getRawData() + ":" +
				getFormatCode() + ":" +
				getCardholderName() + ":" +
				getAccountNumber() + ":" +
				getExpirationDate();
    }
    
    // replaces every "00" pair of the input with the substitution
    protected static String substituteZeroPairs(String input, String substitution) {
 	   // Empty input gives null.
 	   if (TextUtils.isEmpty(input))
 		   return null;
 	   else {
 		   StringBuilder sb = new StringBuilder();
 		   // Works on aligned pairs, so "1001" is unchanged while "0a00" becomes "0a20". A
 		   // trailing odd character is dropped.
 		   for (int i = 0; i < input.length() - 1; i+=2) {
 			   String two = input.substring(i, i+2);
 			   if (two.equals("00"))
 				   sb.append(substitution);
 			   else
 				  sb.append(two);
 		   }
 		   return sb.toString();
 	   }
    }    
}
