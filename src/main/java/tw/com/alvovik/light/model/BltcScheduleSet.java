/*
 * Holds one timer as a start alarm and a stop alarm, each timed by a seven-flag weekday selection
 * or by month and day, plus hour, minute, action and scene id. It can be filled from a stored
 * table row, turned into Calendars, ordered by start alarm id, and rendered as text in week or
 * date form.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.Calendar;

import tw.com.alvovik.light.DataBase.ScheduleSetTable;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcScheduleSet implements Serializable,Cloneable, Comparable<BltcScheduleSet>{
	/**
	 * Day numbers run from 0 for Sunday to 6 for Saturday.
	 */
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAT = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;
	public static final int SUNDAY = 0;
	
	public static final int ACTION_OFF = 0;
	public static final int ACTION_ON =  1;
	public static final int ACTION_SCENE =  2;
	
	
	public String name;
	public boolean enable=true;		
	
	public boolean isWeekMode;
	
	public int alarmIdStart;
	public int alarmIdStop;
	
	
	/**
	 * Seven flags, one per day; a new instance has no day selected.
	 */
	public boolean weekSelectStart[]={false,false,false,false,false,false,false,};
	public boolean weekSelectStop[]={false,false,false,false,false,false,false,};
	
	
	public int startMonth;
	public int startDay;
	public int startHour;
	public int startMinute;
	/**
	 * Start alarms default to second 1, while stop alarms (stopSecond below) default to 0.
	 */
	public int startSecond=1;  
	
	public int stopMonth;
	public int stopDay;
	public int stopHour;
	public int stopMinute;
	
	public int startSceneId = 0x0000;  
	public int stopSceneId = 0x0000; 
	public int startAction = ACTION_ON; //default is on
	public int stopAction = ACTION_OFF; //default is off
	public int stopSecond = 0;
	public BltcScheduleSet(){
		super();
	}
	
	/**
	 * Takes only the name, enable flag, mode, alarm ids, weekday arrays and month, day, hour and
	 * minute; actions, scene ids and seconds keep their field defaults.
	 */
	public BltcScheduleSet(ScheduleSetTable scheduleSetTable) {
		super();
		this.name = scheduleSetTable.name;		
		this.enable = scheduleSetTable.getEnableOfBoolean();		
		this.isWeekMode = scheduleSetTable.getIsWeekModeOfBoolean();
		this.alarmIdStart = scheduleSetTable.alarmIdStart;
		this.alarmIdStop = scheduleSetTable.alarmIdStop;		
		
		this.weekSelectStart = scheduleSetTable.getWeekSelectStartOfBooleanArray();
		this.weekSelectStop = scheduleSetTable.getWeekSelectStopOfBooleanArray();
		
		
		this.startMonth = scheduleSetTable.startMonth;
		this.startDay = scheduleSetTable.startDay;
		this.startHour = scheduleSetTable.startHour;
		this.startMinute = scheduleSetTable.startMinute;
		
		this.stopMonth = scheduleSetTable.stopMonth;
		this.stopDay = scheduleSetTable.stopDay;
		this.stopHour = scheduleSetTable.stopHour;
		this.stopMinute = scheduleSetTable.stopMinute;
		
		
	}

    /**
     * Starts from the current time, so year and milliseconds come from now; Calendar.MONTH counts
     * from 0, so a startMonth of 0 means January, and the lenient default calendar rolls an
     * out-of-range day such as 31 in a 30-day month into the next month.
     */
    public Calendar converStartToCalendar(){
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.MONTH, this.startMonth);
        cal.set(Calendar.DAY_OF_MONTH, this.startDay);
        cal.set(Calendar.HOUR_OF_DAY, this.startHour );
        cal.set(Calendar.MINUTE, this.startMinute);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }



	public Calendar converStopToCalendar(){
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.MONTH, this.stopMonth);
		cal.set(Calendar.DAY_OF_MONTH, this.stopDay);
		cal.set(Calendar.HOUR_OF_DAY, this.stopHour );
		cal.set(Calendar.MINUTE, this.stopMinute);
		cal.set(Calendar.SECOND, 0);
		return cal;
	}
	
	/**
	 * Object.clone copies field by field, so the clone shares both weekday arrays with this
	 * instance.
	 */
	public Object clone() throws CloneNotSupportedException {
		Object o = super.clone();
		return o;
	}

	@Override
	public int compareTo(BltcScheduleSet another) {
	
		// Ascending by start id: ids 3 and 1 give 2, so the set with id 1 sorts first.
		return this.alarmIdStart - another.alarmIdStart;
	}

	/**
	 * Starts with the Object.toString output; minutes are not zero-padded, so 7:05 prints as 7:5.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString() + ",");
		if(this.isWeekMode){
			sb.append(name + ",WeekMode");
			if(this.enable){
				sb.append(",enable");
			}else{
				sb.append(",disable");
			}
			
			sb.append( "\nStart,alarmId="+this.alarmIdStart) ;
			sb.append(",weekSelect="+BltcUtil.booleanArrayToString(this.weekSelectStart));
			sb.append(",time="+this.startHour+":"+this.startMinute );
			
			sb.append("\nStop,alarmId="+this.alarmIdStop) ;
			sb.append(",weekSelect="+BltcUtil.booleanArrayToString(this.weekSelectStop));
			sb.append(",time="+this.stopHour+":"+this.stopMinute );
		}else{
			sb.append(name + ",DateMode");
			if(this.enable){
				sb.append(",enable");
			}else{
				sb.append(",disable");
			}
			
			sb.append( "\nStart,alarmId="+this.alarmIdStart);
			sb.append(",date,month="+this.startMonth+",day="+this.startDay);
			sb.append(",time="+this.startHour+":"+this.startMinute );
			
			sb.append("\nStop,alarmId="+this.alarmIdStop);
			sb.append(",date,month="+this.stopMonth+",day="+this.stopDay);
			sb.append(",time="+this.stopHour+":"+this.stopMinute );
		}
		
		return sb.toString();
	}
}
