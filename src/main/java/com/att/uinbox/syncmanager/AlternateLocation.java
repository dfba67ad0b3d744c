/*
 * Serializable holder of the coordinates and address fields of one alternate location. The
 * no-argument constructor and the setters let a parser fill an instance field by field.
 */
package com.att.uinbox.syncmanager;

import java.io.Serializable;

/**
 * One place the location server offers when an address search is not exact
 * (LocationXMLHandler fills it from an alternate_location element).
 */
public class AlternateLocation implements Serializable {

	/**
	 * A fixed ID keeps the serialized form readable across class changes that keep the fields
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A coordinate that is never set reads 0.0, so it cannot be told apart from a real zero.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Text fields stay null until set.
	 */
	private String city;
	private String zip;
	private String state;
	private String canonicalDescription;

	public AlternateLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCanonicalDescription() {
		return canonicalDescription;
	}

	public void setCanonicalDescription(String canonicalDescription) {
		this.canonicalDescription = canonicalDescription;
	}
}
