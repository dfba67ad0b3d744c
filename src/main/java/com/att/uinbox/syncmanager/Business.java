/*
 * Holds the fields of one business result behind getters and setters, and flattens them for the
 * Parcelable machinery. writeToParcel writes the thirteen fields in a fixed order, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that same order. businessID and
 * website have setters but no getters, so they leave the object only through the parcel.
 */
package com.att.uinbox.syncmanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One business found by a business search on the location server (LocationXMLHandler fills it).
 * It travels between the search, the results screen and the map request as a Parcelable.
 */
public class Business implements Parcelable {

	private String businessID;
	private String website;
	private String name;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	/**
	 * Travels in the parcel as an int, 1 for true and 0 for false, because the write and read here
	 * use int calls for it.
	 */
	private boolean omitPhone;
	private String distance;
	private int averageRating;
	private String latitude;
	private String longitude;

	public Business() {
	}

	/**
	 * Reads must follow writeToParcel's order exactly, since a parcel has no field names. A field
	 * added, removed or moved in only one of the two places shifts every later read onto the wrong
	 * value.
	 */
	private Business(Parcel in) {
		businessID = in.readString();
		website = in.readString();
		name = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		phone = in.readString();
		// Any nonzero int reads as true, so the 1 written for true comes back as true.
		omitPhone = in.readInt() != 0;
		distance = in.readString();
		averageRating = in.readInt();
		latitude = in.readString();
		longitude = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(businessID);
		dest.writeString(website);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeString(phone);
		dest.writeInt(omitPhone ? 1 : 0);
		dest.writeString(distance);
		dest.writeInt(averageRating);
		dest.writeString(latitude);
		dest.writeString(longitude);
	}

	/**
	 * Zero tells the platform the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android unparcels a Business by finding this public static field named CREATOR. newArray
	 * serves typed arrays of Business read from a parcel.
	 */
	public static final Parcelable.Creator<Business> CREATOR = new Parcelable.Creator<Business>() {
		@Override
		public Business createFromParcel(Parcel in) {
			return new Business(in);
		}

		@Override
		public Business[] newArray(int size) {
			return new Business[size];
		}
	};

	public void setBusinessID(String businessID) {
		this.businessID = businessID;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isOmitPhone() {
		return omitPhone;
	}

	public void setOmitPhone(boolean omitPhone) {
		this.omitPhone = omitPhone;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(int averageRating) {
		this.averageRating = averageRating;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
