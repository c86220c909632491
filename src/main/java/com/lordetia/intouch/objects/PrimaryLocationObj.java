/*
 * Holds a postal address and formats it as up to three lines.
 */
package com.lordetia.intouch.objects;

/**
 * PrimaryLocationObj class.
 */
public class PrimaryLocationObj {
	public String address1 = "";
	public String address2 = "";
	public String city = "";
	public String stateAbbr = "";
	public String country = "";
	public String postalCode = "";

	/**
	 * Null parts are skipped but their line breaks stay, and trim drops leading and trailing
	 * spaces and blank lines; with every part empty except city "Oslo", the result is just "Oslo".
	 */
	public String getFullAddress() {
		String address = "";
		if (address1 != null) {
			address += address1 + " ";
		}
		if (address2 != null) {
			address += address2 + "\n";
		}
		else{
			address +="\n";
		}
		if (city != null) {
			address += city + " ";
		}
		if (stateAbbr != null) {
			address += stateAbbr + " ";
		}
		if (postalCode != null) {
			address += postalCode + "\n";
		}
		else{
			address +="\n";
		}
		if (country != null) {
			address += country;
		}

		return address.trim();
	}
}
