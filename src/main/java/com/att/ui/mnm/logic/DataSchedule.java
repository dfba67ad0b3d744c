/*
 * Stores one schedule as a time-range string and a day array, and turns the range into four-digit
 * HHMM start and end strings. MergeProfileintoGroups parses these as integers and uses them
 * directly as timeline indexes.
 */
package com.att.ui.mnm.logic;

public class DataSchedule {

	private String time;  
	private int days[] = new int[7]; // hold all 7 days of the week when the schedule is active 
	
	public DataSchedule(String time, int days[]) {
		this.time = time;
		this.days = days.clone();
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setDays(int days[]) {
		this.days = days.clone();
		
	}
	public int[] getDays() {
		return this.days.clone();
	}
	
	/**
	 * Returns the days before the first -1, e.g. {1,3,-1,...} gives {1,3}. If no -1 is present,
	 * all days are returned.
	 */
	public int[] getMarksDays(){
		int len = this.days.length;
		for(int i=0 ; i <this.days.length; i++){
			if(this.days[i] == -1){len = i; break;}
		}
		
		int[] ar = new int[len];
		for(int i=0 ; i <ar.length; i++){
			ar[i] = this.days[i];
		}
		return ar;
	}
	
	/**
	 * Takes the text after the first '-' up to the last space, or to the end if there is none. It
	 * then drops the colon and pads each part, so "9:00-5:5 x" gives "0505" and "9:00-17:30" gives
	 * "1730".
	 */
	public String getEndTime(){
		String end, hEnd,mEnd;
		int indx = getTime().indexOf("-")+1;
		int iEnd = getTime().lastIndexOf(" ") ;
		if(iEnd == -1){
			end = getTime().substring(indx, getTime().length()) ;	
		}else{
			end = getTime().substring(indx, iEnd) ;
		}
		
		indx = end.indexOf(":");
		if(indx != -1){
			hEnd = end.substring(0, indx);
			if(hEnd.length()==1)hEnd="0"+hEnd;
			mEnd = end.substring(indx+1, end.length());
			if(mEnd.length()==1)mEnd="0"+mEnd;
		    end = hEnd + mEnd;
		}
		if(end.length()==3)end="0"+end;
		
		return end;
	}
	
	/**
	 * Cuts before the first space, or before the '-' if there is no space, then removes the colon
	 * and pads, so "9:00-17:30" gives "0900".
	 */
	public String getStartTime(){
		String start ;
		int indx = getTime().indexOf(" ");
		if(indx != -1){
			start = getTime().substring(0, indx);
		}else{
			indx = getTime().indexOf("-");
			start = getTime().substring(0, indx);
		}

		indx = start.indexOf(":");
		if(indx != -1){
			start = start.substring(0, indx) + start.substring(indx+1, start.length());
		}
		if(start.length()==3)start="0"+start;
		return start;
	}
}
