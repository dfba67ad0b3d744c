/*
 * Merges the schedules of up to four profiles into per-day timelines and reports which profiles
 * are active in each time span. For each profile the caller runs createProfile, which stores the
 * profile, and setProfileIndex, which picks that profile's bit; updateTimeLine then ORs the bit
 * into every HHMM cell its schedules cover. Because the seven day arrays persist across profiles,
 * overlapping schedules end up as combined bit masks. getTimeLine then cuts each day into runs of
 * equal non-zero masks and returns them as seven Vectors, Sunday first.
 */
package com.att.ui.mnm.logic;

import com.att.logger.Log;

import java.util.HashMap;
import java.util.Vector;

public class MergeProfileintoGroups {

	/**
	 * Cells are indexed by the HHMM value itself, so 17:30 is cell 1730 and the cells 60 to 99 of
	 * each hour are never covered by a parsed time.
	 */
	private final static int SIZE_OF_TIMELINE = 2400; // HHMM times 0000..2359 index it directly
	private final static int SIZE_OF_DAYS = 7; // 7 days of the week
	
	private DataProfile dataProfile; 
	
	/** Profiles lines  */
	private int timeLineForSun[] = new int[SIZE_OF_TIMELINE];
	private int timeLineForMon[] = new int[SIZE_OF_TIMELINE];
	private int timeLineForTue[] = new int[SIZE_OF_TIMELINE];
	private int timeLineForWen[] = new int[SIZE_OF_TIMELINE];
	private int timeLineForThr[] = new int[SIZE_OF_TIMELINE];
	private int timeLineForFri[] = new int[SIZE_OF_TIMELINE];
	private int timeLineForSat[] = new int[SIZE_OF_TIMELINE];
	
	/**
	 * Maps each of the 15 non-zero 4-bit masks to the profile numbers it contains, for example 11
	 * = 1+2+8 gives "1,2,4".
	 */
	private HashMap<Integer, String> groupName = new HashMap<Integer, String>();
	private boolean daysLine[] = new boolean[SIZE_OF_DAYS];
	private String daysName[] = new String[SIZE_OF_DAYS];
	
	/**
	 * One output list per day, filled by getTimeLine and returned in Sunday to Saturday order by
	 * getListOfDayOfVector.
	 */
	private Vector<String> vecS = new Vector<String>();
	private Vector<String> vecM = new Vector<String>();
	private Vector<String> vecTu = new Vector<String>();
	private Vector<String> vecW = new Vector<String>();
	private Vector<String> vecTh = new Vector<String>();
	private Vector<String> vecF = new Vector<String>();
	private Vector<String> vecSa = new Vector<String>();
	
	/**
	 * Holds a single bit (1, 2, 4 or 8) so several profiles can share one cell without overwriting
	 * each other.
	 */
	private int profileIndex;
	
	private int startTime, endTime;
	
	// basic value of every minute in the timeline arrays
	private int basicCell = 0;
	private final int arrMintuesPerEachHourOfOneDay[] = new int[]{60,120,180,240,300,360,420,480,540,600,660,720,780,840,900,960,1020,1080,1140,1200,1260,1320,1380,1440};
	
	public MergeProfileintoGroups(){
		initTimeLinesArr();
		initDaysLine();
		initDaysName();
		initDaysVec();
		initGroupStr();
	}
	
	private void initTimeLinesArr(){
		for (int i = 0; i < SIZE_OF_TIMELINE; i++) {
			timeLineForSun[i] = basicCell;
			timeLineForMon[i] = basicCell;
			timeLineForTue[i] = basicCell;
			timeLineForWen[i] = basicCell;
			timeLineForThr[i] = basicCell;
			timeLineForFri[i] = basicCell;
			timeLineForSat[i] = basicCell;
		}
	}
	
	private void initGroupStr(){
		
		groupName.put(1, "1");
		groupName.put(2, "2");
		groupName.put(4, "3");
		groupName.put(8, "4");
		
		groupName.put(3, "1,2");
		
		groupName.put(7, "1,2,3");
		groupName.put(11, "1,2,4");
		
		groupName.put(5, "1,3");
		groupName.put(9, "1,4");
		groupName.put(6, "2,3");
		groupName.put(10, "2,4");
		groupName.put(12, "3,4");
		
		groupName.put(13, "1,3,4");
		groupName.put(14, "2,3,4");
		groupName.put(15, "1,2,3,4");
	}
	
	private void initDaysVec(){
		vecS = new Vector<String>();
		vecM = new Vector<String>();
		vecTu = new Vector<String>();
		vecW = new Vector<String>();
		vecTh = new Vector<String>();
		vecF = new Vector<String>();
		vecSa = new Vector<String>();
	}
	
	private void initDaysName(){
		daysName[0] = "Sunday" ;
		daysName[1] = "Monday" ;
		daysName[2] = "Tuesday" ;
		daysName[3] = "Wednesday" ;
		daysName[4] = "Thursday" ;
		daysName[5] = "Friday" ;
		daysName[6] = "Saturday";
	}
	
	private void initDaysLine(){
		for (int i = 0; i < SIZE_OF_DAYS; i++) {
			daysLine[i] = false;
		}
	}
	
	public int convertTimeToMinutes(int hour, int minute){
		
		return arrMintuesPerEachHourOfOneDay[hour-1] +  minute;
	}
	
	/**
	 * Maps positions 0 to 3 to the bits 1, 2, 4 and 8; any other value leaves the previous bit in
	 * place.
	 */
	public void setProfileIndex(int index) {
		
		switch (index) {
		case 0: profileIndex = 1;
			break;
		case 1: profileIndex = 2;
			break;
		case 2: profileIndex = 4;
			break;
		case 3: profileIndex = 8;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds "label&number&" and then, for each schedule, the days joined by '$' followed by
	 * "&start&end", ending with '#'. For example, days {1,3,-1} with "9:00-17:30" give
	 * "L&N&1$3&0900&1730#". Storing dp here is what updateTimeLine later reads, so this must run
	 * first.
	 */
	public String createProfile(DataProfile dp){
		this.dataProfile = dp;
		
		StringBuffer sb = new StringBuffer();
		sb.append(dp.getLabel());
		sb.append("&");
		sb.append(dp.getNumber());
		sb.append("&");
		
		if(dp.isProfilehasSchedule()){
			// Stops at the first empty slot, which is safe because slots are filled in order.
			for (int index = 0; index < dp.getSchedule().length && dp.getSchedule()[index] != null; index++) {
				int[] arrDays = dp.getSchedule()[index].getMarksDays();
				if(arrDays != null && arrDays.length > 0){
					// Adds the separator between schedules; the first schedule already follows the
					// '&' after the number.
					if(sb.charAt(sb.length() - 1) != '&') sb.append("&");
					sb.append(arrDays[0]);
					if(arrDays.length > 1){
						for (int i = 1; i < arrDays.length; i++) {
							sb.append("$");
							sb.append(arrDays[i]);
						}
					}
					sb.append("&");
					sb.append(dp.getSchedule()[index].getStartTime());
					sb.append("&");
					sb.append(dp.getSchedule()[index].getEndTime());
				}
			}
		}
		sb.append("#"); 
		return sb.toString();
	}
	
	/**
	 * Scans each day for a run of equal non-zero cells and records "group:start,end", where start
	 * is the first cell and end the first cell with a different value. For example, cells 900 to
	 * 1729 holding 3 yield "1,2:900,1730".
	 */
	public synchronized Vector<Vector<String>> getTimeLine() {
		// end index is shared by all days and reset for every run
		int e = 0;
		
		/** Build timeline for sunday */
		for (int i = 0; i < timeLineForSun.length; i++) {
			
			// Zero means no profile covers this minute, so no entry is made.
			if (timeLineForSun[i] != 0) {
				int s = i;
				// Defaults the end to the array length, so a run that reaches the last cell ends
				// at 2400.
				e = timeLineForSun.length;
				for (int j = s; j < timeLineForSun.length; j++) {
					if (timeLineForSun[j] != timeLineForSun[i]) {
						e = j;
						Log.i("timeLineForSun endIndex",
								String.valueOf(j));
						break;
					}
				}
				String sZero ="";
				String eZero ="";
				// Start and end get leading zeros up to four digits, so 900 prints as "0900".
				if(s < 1000) sZero = s < 10 ? "000" : (s < 100 ? "00" : "0");
				if(e < 1000) eZero = e < 10 ? "000" : (e < 100 ? "00" : "0");
				vecS.add(groupName.get(timeLineForSun[i]) + ":"
						+ sZero +s + "," 
						+ eZero + e);
				Log.i("timeLineForSun", vecS.lastElement().toString());
				i = e;
			}
		}
		
		/** Build timeline for monday */
		for (int i = 0; i < timeLineForMon.length; i++) {
			if (timeLineForMon[i] != 0) {
				int s = i;
				e = timeLineForMon.length;
				for (int j = s; j < timeLineForMon.length; j++) {
					if (timeLineForMon[j] != timeLineForMon[i]) {
						e = j;
						break;
					}
				}
				vecM.add(groupName.get(timeLineForMon[i]) + ":" + s + "," + e);
				Log.i("timeLineForMon", vecM.lastElement().toString());
				i = e;
			}
		}

		/** Build timeline for tuesday */
		for (int i = 0; i < timeLineForTue.length; i++) {
			if (timeLineForTue[i] != 0) {
				int s = i;
				e = timeLineForTue.length;
				for (int j = s; j < timeLineForTue.length; j++) {
					if (timeLineForTue[j] != timeLineForTue[i]) {
						e = j;
						break;
					}
				}
				vecTu.add(groupName.get(timeLineForTue[i]) + ":" + s + "," + e);
				Log.i("timeLineForTue", vecTu.lastElement().toString());
				i = e;
			}
		}

		/** Build timeline for wenstday */
		for (int i = 0; i < timeLineForWen.length; i++) {
			if (timeLineForWen[i] != 0) {
				int s = i;
				e = timeLineForWen.length;
				for (int j = s; j < timeLineForWen.length; j++) {
					if (timeLineForWen[j] != timeLineForWen[i]) {
						e = j;
						break;
					}
				}
				vecW.add(groupName.get(timeLineForWen[i]) + ":" + s + "," + e);
				Log.i("timeLineForWen", vecW.lastElement().toString());
				i = e;
			}
		}

		/** Build timeline for thursday */
		for (int i = 0; i < timeLineForThr.length; i++) {
			if (timeLineForThr[i] != 0) {
				int s = i;
				e = timeLineForThr.length;
				for (int j = s; j < timeLineForThr.length; j++) {
					if (timeLineForThr[j] != timeLineForThr[i]) {
						e = j;
						break;
					}
				}
				vecTh.add(groupName.get(timeLineForThr[i]) + ":" + s + "," + e);
				Log.i("timeLineForThr", vecTh.lastElement().toString());
				i = e;
			}
		}

		/** Build timeline for friday */
		for (int i = 0; i < timeLineForFri.length; i++) {
			if (timeLineForFri[i] != 0) {
				int s = i;
				e = timeLineForFri.length;
				for (int j = s; j < timeLineForFri.length; j++) {
					if (timeLineForFri[j] != timeLineForFri[i]) {
						e = j;
						break;
					}
				}
				vecF.add(groupName.get(timeLineForFri[i]) + ":" + s + "," + e);
				Log.i("timeLineForFri", vecF.lastElement().toString());
				i = e;
			}
		}

		/** Build timeline for saturday */
		for (int i = 0; i < timeLineForSat.length; i++) {
			if (timeLineForSat[i] != 0) {
				int s = i;
				e = timeLineForSat.length;
				for (int j = s; j < timeLineForSat.length; j++) {
					if (timeLineForSat[j] != timeLineForSat[i]) {
						e = j;
						break;
					}
				}
				vecSa.add(groupName.get(timeLineForSat[i]) + ":" + s + "," + e);
				Log.i("timeLineForSat", vecSa.lastElement().toString());
				i = e;
			}
		}
		
		// The returned Vectors are the same objects this instance keeps appending to, not copies.
		return getListOfDayOfVector();
	}
	
	/**
	 * Index 0 is Sunday through index 6 for Saturday, matching the day numbers used by
	 * DataSchedule.
	 */
	public Vector<Vector<String>> getListOfDayOfVector(){
		
		Vector<Vector<String>> vec = new Vector<Vector<String>>();
		vec.add(vecS);
		vec.add(vecM);
		vec.add(vecTu);
		vec.add(vecW);
		vec.add(vecTh);
		vec.add(vecF);
		vec.add(vecSa);
		
		return vec;
	}
	
	/**
	 * For each of the three schedule slots, parses the HHMM strings and sets profileIndex on every
	 * cell in [start, end) for each marked day. Bits are ORed, so a cell covered by profiles 1 and
	 * 3 holds 5.
	 */
	public void updateTimeLine(){

		for (int i = 0; i < 3; i++) {
			DataSchedule dataSchedule;
			if (dataProfile.isProfilehasSchedule()) {
				dataSchedule = dataProfile.getSchedule()[i];

				// An empty slot ends the pass, since later slots are never filled before earlier
				// ones.
				if (dataSchedule == null)
					return;

				endTime = Integer.parseInt(dataSchedule.getEndTime());

				startTime = Integer.parseInt(dataSchedule.getStartTime());

				// Day numbers 0 to 6 select Sunday to Saturday; any other value is ignored by the
				// default case.
				for (int day = 0; day < dataSchedule.getMarksDays().length; day++) {

					switch (dataSchedule.getMarksDays()[day]) {
					case 0:
						for (int time = startTime; time < endTime; time++) {
							timeLineForSun[time] |=  profileIndex;
						}
						break;
					case 1:
						for (int time = startTime; time < endTime; time++) {
							timeLineForMon[time] |= profileIndex;
						}
						break;
					case 2:
						for (int time = startTime; time < endTime; time++) {
							timeLineForTue[time] |= profileIndex;
						}
						break;
					case 3:
						for (int time = startTime; time < endTime; time++) {
							timeLineForWen[time] |= profileIndex;
						}
						break;
					case 4:
						for (int time = startTime; time < endTime; time++) {
							timeLineForThr[time] |= profileIndex;
						}
						break;
					case 5:
						for (int time = startTime; time < endTime; time++) {
							timeLineForFri[time] |= profileIndex;
						}
						break;
					case 6:
						for (int time = startTime; time < endTime; time++) {
							timeLineForSat[time] |= profileIndex;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
