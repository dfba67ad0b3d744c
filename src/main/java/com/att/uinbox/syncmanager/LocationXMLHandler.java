/*
 * Wraps one of two SAX handlers, chosen by the type constant. getParsedList casts back by the same
 * test, so the constructor's type decides both. Each handler creates its list only when it sees
 * the root element (alternate_locations or businesses). It creates an item at each item start tag
 * and fills fields as child elements close, using the text gathered since the last start tag. The
 * item is appended when its own end tag arrives.
 */
package com.att.uinbox.syncmanager;

import com.att.logger.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the SAX handler for either a business list or an alternate location list response.
 */

public class LocationXMLHandler {
	public static final int TYPE_BUSINESS = 0;
	public static final int TYPE_ALTERNATE_LOCATION = 1;
	
	private int type;
	DefaultHandler xmlHandler = null;
	public LocationXMLHandler(int type){
		this.type = type;
		// Any type other than TYPE_BUSINESS gets the alternate location handler, and getParsedList
		// uses the same test, so the handler and the cast agree.
		if(type == TYPE_BUSINESS)
			xmlHandler = new BusnessLocationXMLHandler();
		else
			xmlHandler = new AlternateLocationXMLHandler();
	}
	
	public DefaultHandler getXMLHandler(){
		return xmlHandler;
	}
	
	public ArrayList<?> getParsedList() {
		if(type == TYPE_BUSINESS)
			return ((BusnessLocationXMLHandler)xmlHandler).getBusinessList();
		else
			return ((AlternateLocationXMLHandler)xmlHandler).getAlternateLocationsList();
	}
	
	
	public static class AlternateLocationXMLHandler extends DefaultHandler {

		/**
		 * True from a start tag until the next end tag, so text that follows a child's end tag is
		 * ignored until another element starts.
		 */
		private Boolean currentElement = false;
		private String currentValue = null;
		private ArrayList<AlternateLocation> alternateLocationsList = null;
		private AlternateLocation currentLocation = null;
		
		public ArrayList<AlternateLocation> getAlternateLocationsList() {
			return alternateLocationsList;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The flag makes characters() gather every text chunk after a start tag.
			currentElement = true;
			// The value seen at an end tag is only the text after the latest start tag; an element
			// with no text leaves it null.
			currentValue = null;
			if (localName != null){
				if (localName.equals("alternate_locations")){
					alternateLocationsList = new ArrayList<AlternateLocation>();	
				}else if (localName.equals("alternate_location")){
					// Items are created only after alternate_locations has been seen; before that
					// the list stays null, and so does the parsed result.
					if (alternateLocationsList != null){
						currentLocation = new AlternateLocation();
					}
				}
			}			
	
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			currentElement = false;
			if (localName != null){
				// Elements that close before the first alternate_location item are skipped.
				if(currentLocation == null) {
					return;
				}
					// Empty or missing text leaves the coordinate unset. Non-numeric text throws
					// NumberFormatException, which ends the parse and makes parseListFromResponse
					// return null.
					if(localName.equalsIgnoreCase("latitude") &&
							(currentValue != null) && (currentValue.length() > 0)){
						currentLocation.setLatitude(Double.parseDouble(currentValue));
					}
					if(localName.equalsIgnoreCase("longitude") &&
							(currentValue != null) && (currentValue.length() > 0)){
						currentLocation.setLongitude(Double.parseDouble(currentValue));
					}
					// Text fields are set even to null when the element had no text.
					if(localName.equalsIgnoreCase("city")){
						currentLocation.setCity(currentValue);
					}
					if(localName.equalsIgnoreCase("zip")){
						currentLocation.setZip(currentValue);
					}
					if(localName.equalsIgnoreCase("state")){
						currentLocation.setState(currentValue);
					}
					if(localName.equalsIgnoreCase("canonical_description")){
						currentLocation.setCanonicalDescription(currentValue);
					}else if (localName.equalsIgnoreCase("alternate_location")){
						alternateLocationsList.add(currentLocation);
					} 
				
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(currentElement){
				// SAX may split one text node over several calls, so each chunk is appended to
				// what came before.
				currentValue = (currentValue == null ? "" : currentValue) + new String(ch.clone(), start, length);
			}
		}
	}
	
	public static class BusnessLocationXMLHandler extends DefaultHandler {

		private Boolean currentElement = false;
		private StringBuilder currentValue = new StringBuilder();
		
		private Business currentBusiness = null;
		private ArrayList<Business> businessList = null;
		
		
		
		public ArrayList<Business> getBusinessList() {
			return businessList;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			currentElement = true;
			// The single builder is emptied at each start tag, so the text at an end tag is
			// whatever followed the latest start tag.
			currentValue.delete(0, currentValue.length());
			if (localName != null){
				
				if (localName.equals("businesses")){
					businessList = new ArrayList<Business>();
					
				}else if (localName.equals("business")){
					if (businessList != null){
						currentBusiness = new Business();
						// The id attribute becomes the business id; getValue returns null when the
						// attribute is absent.
						String attr = attributes.getValue("id");
						currentBusiness.setBusinessID(attr);
					}
				}else if (localName.equals("external_url")){
					String attrUrl_click = attributes.getValue("url_click");
					// The link comes from the url_click attribute. A business must already have
					// been started, since currentBusiness is used here without a check.
					currentBusiness.setWebsite(attrUrl_click);
				}	
			}			
	
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			currentElement = false;
			
			if (localName != null){
				if(currentBusiness == null) {
					return;
				}
					if(localName.equalsIgnoreCase("name")){
						if(currentValue.toString() != null) 
							Log.d("location", "Business Name = " + currentValue.toString());
						currentBusiness.setName(currentValue.toString());
						
					}
					if(localName.equalsIgnoreCase("business")){
						businessList.add(currentBusiness);
					}
					if(localName.equalsIgnoreCase("longitude")){
						if(currentValue.toString() != null) 
							Log.d("location", "Business longitude = " + currentValue.toString());
						currentBusiness.setLongitude(currentValue.toString());
					}
					
					if(localName.equalsIgnoreCase("average_rating")){
						if(currentValue != null){
							// The text is parsed as a float and truncated, so 4.5 gives 4. Empty
							// or non-numeric text throws NumberFormatException, which fails the
							// whole parse.
							currentBusiness.setAverageRating(Float.valueOf(currentValue.toString()).intValue());
						}
					}
					if(localName.equalsIgnoreCase("phone")){
						currentBusiness.setPhone(currentValue.toString());
					}
					
					if(localName.equalsIgnoreCase("address")){
						currentBusiness.setAddress(currentValue.toString());
					}
					if(localName.equalsIgnoreCase("latitude")){
						if(currentValue.toString() != null) 
							Log.d("location", "Business latitude = " + currentValue.toString());
						currentBusiness.setLatitude(currentValue.toString());
					}
					if(localName.equalsIgnoreCase("distance")){
						if(currentValue.toString() != null) 
							Log.d("location", "Business distance = " + currentValue.toString());
						currentBusiness.setDistance(currentValue.toString());
					}
					
					if(localName.equalsIgnoreCase("Omit_phone")){
						if(currentValue != null){
							// The double negation equals a plain check for true, so only the exact
							// text true sets it; True or 1 gives false. End tags match
							// case-insensitively, so omit_phone matches too.
							currentBusiness.setOmitPhone(!(currentValue.toString().equals("true")==false));
						}
					}
					
					if(localName.equalsIgnoreCase("city")){
						currentBusiness.setCity(currentValue.toString());						
					}
					if(localName.equalsIgnoreCase("state")){
						currentBusiness.setState(currentValue.toString());
					}else if(localName.equalsIgnoreCase("zip")){
						currentBusiness.setZip(currentValue.toString());
					}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(currentElement){
				// Appends characters one at a time, joining split chunks of the same text node.
				for (int i = start; i < start + length; i++)
				    currentValue.append(ch[i]);
			}
		}
	}

}
