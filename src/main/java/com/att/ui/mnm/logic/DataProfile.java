/*
 * Holds a label, a number, a call-presentation flag and up to three schedules, each slot with its
 * own on/off flag. Schedules fill slots from index 0 upward, and the getters return copies of the
 * arrays.
 */
package com.att.ui.mnm.logic;

public class DataProfile {

	private String label, number;
	private boolean isCallPresentation;
	private DataSchedule schedule[] = new DataSchedule[3]; // support 3 different schedule for 1 profile
	
	// an arr that hold all 3 different schedule's trun on/off flag 
	private boolean scheduleTrunOn[] = new boolean[3];
	
	public DataProfile() {
		initScheduleArr();
	}
	
	public DataProfile(String label, String number) {
		this.label = label;
		this.number = number;
		initScheduleArr();
	}
	
	public DataProfile(String label, String number, boolean isCallPresentation){
		this.label = label;
		this.number = number;
		this.isCallPresentation = isCallPresentation;
		initScheduleArr();
	}
	
	private void initScheduleArr(){
		for (int i = 0; i < schedule.length; i++) {
			if(schedule[i] != null) { i+=1;}
			else schedule[i] = null;
		}
	}
	
	/**
	 * Returns the lowest index whose slot is still null, or -1 once all three slots hold a
	 * schedule.
	 */
	public int getAvailableSchedule(){
		int i = -1;
		for (i = 0; i < schedule.length; i++) {
			if (schedule[i] == null) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * With no free slot the new schedule is dropped without error, so a fourth call leaves the
	 * profile unchanged.
	 */
	public void addSchedule(String time, int days[]){
		DataSchedule ds = new DataSchedule(time, days);
		int indexSchedule = getAvailableSchedule();
		if(schedule != null && indexSchedule !=-1){
			schedule[indexSchedule] = ds;
		}
		
	}
	
	/**
	 * Only the array is copied: callers can null its entries without affecting this profile, but
	 * the DataSchedule objects are shared.
	 */
	public DataSchedule[] getSchedule() {
		return schedule.clone();
	}

	/**
	 * Checking slot 0 is enough because addSchedule never fills a later slot before it.
	 */
	public boolean isProfilehasSchedule(){
		if(schedule[0] != null)
			return true;
		else 
			return false;
	}
	
	/**
	 * Index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public void setScheduleTrunOn(int index, boolean val){
		this.scheduleTrunOn[index] = val;
	}
	
	public boolean[] getScheduleTrunOn(){
		return this.scheduleTrunOn != null ? this.scheduleTrunOn.clone() : null; 
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setCallPresentation(boolean isCallPresentation) {
		this.isCallPresentation = isCallPresentation;
	}
	
	public boolean getCallPresentation() {
		return this.isCallPresentation;
	}
	
	public String getStrCallPresentation() {
		return this.isCallPresentation ? "true" : "false";
	}	
}
