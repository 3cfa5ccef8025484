/*
 * Singleton helper that manages timers stored as schedule sets on lamps and groups. Each timer
 * occupies two consecutive alarm ids, start then stop: a lamp uses ids 1 to 8, and the group at
 * address 0x8001 plus n uses the eight ids starting at 9 plus 8n. The controller allocates free id
 * pairs by scanning the shared BltcTimers list, finds sets in a lamp's or group's scheduleSets
 * list, removes or edits them both locally and on the mesh through BltcMeshCommand, and converts
 * between a schedule set and its start and stop BltcAlarmInfo records.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.GetAlarmNotificationParser;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.model.BltcTimers.BltcTimer;

public class BltcScheduleSetController {
	public static final int START_ALARM_SECOND = 1;  //定義開始 alarm 的秒值
	public static final int STOP_ALARM_SECOND = 0;   //定義停止 alarm 的秒值
	
	String TAG = getClass().getSimpleName();
	/**
	 * volatile so a thread that sees a non-null value in the unsynchronized first check also sees
	 * the fully constructed object.
	 */
	private static volatile BltcScheduleSetController scheduleSetController;
	
	private BltcScheduleSetController(){
		
	}
	
	/**
	 * Double-checked locking: the lock is taken only while the instance is still null, and the
	 * second check keeps two threads that both passed the first check from creating two instances.
	 */
	public static BltcScheduleSetController getInstance() {
		if (scheduleSetController == null) {
			synchronized (BltcScheduleSetController.class) {
				if (scheduleSetController == null) {
					scheduleSetController = new BltcScheduleSetController();
				}
			}
		}
		return scheduleSetController;
	}
	



	/**
	 * Returns the first pair {i, i+1} in the target's range whose two ids are both unused, or null
	 * if the address is 0x8000 or all four pairs are taken. Example: group 0x8002 gives start 17
	 * and end 25, so pairs 17/18, 19/20, 21/22 and 23/24 are tried in that order.
	 */
	public int[] getTwoFreeAlarmIdForTimer(int targetMeshAddr){
		int startAlarmId;
		int stopAlarmId;
		if(targetMeshAddr<0x8000){ //target is lamp
			startAlarmId=1; 
			stopAlarmId=8;
		}else if(targetMeshAddr<0x8001){ //illegal address
			Log.d(TAG,"getTwoFreeAlarmIdForTimer(), illegal targetAddress = "+Integer.toHexString(targetMeshAddr));
			return null;
		}else{ //target is group 
			startAlarmId = (targetMeshAddr-0x8001)*8+9;
			stopAlarmId = startAlarmId+8;
		}
		
		// i steps by 2 so only pairs starting on the range's first id and every second id after it
		// are tried; for a lamp these are 1/2, 3/4, 5/6 and 7/8.
		for(int i=startAlarmId;i<stopAlarmId;i=i+2){
			
			if(!isAlarmIdUsed(targetMeshAddr,i)){ 				
				if(!isAlarmIdUsed(targetMeshAddr, i+1)) {
					return new int[] {i, i + 1};
				}
			}
		}
		Log.d(TAG,"getTwoFreeAlarmIdForTimer,no free Alarm Id");
		return null; //no free Id
	}
	
	/**
	 * An id counts as used when any timer for the same target resolves to a schedule set whose
	 * start or stop id equals it; timers whose set resolves to null are skipped.
	 */
	private boolean isAlarmIdUsed(int targetMeshAddr,int IdForCheck){		
		BltcTimers bltcTimers = BltcTimers.getInstance();
		for(int i=0;i<bltcTimers.size();i++){
			
			BltcTimer  bltcTimer= bltcTimers.getTimer(i);
			
			//only timers of the same target
			if(bltcTimer.targetMeshAddr!=targetMeshAddr){
				continue;
			}
			
			//check whether this timer already uses the alarm id
			BltcScheduleSet scheduleSet = bltcTimers.getScheduleSet(bltcTimer);
			if(scheduleSet!=null){
				if(IdForCheck==scheduleSet.alarmIdStart){
					return true;
				}else if(IdForCheck==scheduleSet.alarmIdStop){
					return true;
				}	
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike BltcScheduleSet.clone, this gives the copy its own weekday arrays, so later edits to
	 * one set's days do not show in the other; name must be non-null, since the String copy
	 * constructor rejects null.
	 */
	public BltcScheduleSet cloneBltcScheculeSet(BltcScheduleSet bltcScheduleSet) {
		BltcScheduleSet bltcScheduleSet2 = new BltcScheduleSet();
		bltcScheduleSet2.name = new String(bltcScheduleSet.name);
		bltcScheduleSet2.enable = bltcScheduleSet.enable;
		bltcScheduleSet2.isWeekMode = bltcScheduleSet.isWeekMode;	
		
		bltcScheduleSet2.alarmIdStart = bltcScheduleSet.alarmIdStart;
		bltcScheduleSet2.alarmIdStop = bltcScheduleSet.alarmIdStop;		
		bltcScheduleSet2.weekSelectStart=bltcScheduleSet.weekSelectStart.clone();
		bltcScheduleSet2.weekSelectStop=bltcScheduleSet.weekSelectStop.clone();	
		
		bltcScheduleSet2.startMonth = bltcScheduleSet.startMonth;
		bltcScheduleSet2.startDay = bltcScheduleSet.startDay;
		bltcScheduleSet2.startHour = bltcScheduleSet.startHour;
		bltcScheduleSet2.startMinute = bltcScheduleSet.startMinute;
		
		bltcScheduleSet2.stopMonth = bltcScheduleSet.stopMonth;
		bltcScheduleSet2.stopDay = bltcScheduleSet.stopDay;
		bltcScheduleSet2.stopHour = bltcScheduleSet.stopHour;
		bltcScheduleSet2.stopMinute = bltcScheduleSet.stopMinute;
		
		bltcScheduleSet2.startAction = bltcScheduleSet.startAction;
		bltcScheduleSet2.startSceneId = bltcScheduleSet.startSceneId;
		bltcScheduleSet2.startSecond = bltcScheduleSet.startSecond;
		bltcScheduleSet2.stopAction = bltcScheduleSet.stopAction;
		bltcScheduleSet2.stopSceneId = bltcScheduleSet.stopSceneId;
		bltcScheduleSet2.stopSecond = bltcScheduleSet.stopSecond;
		return bltcScheduleSet2;
	}
	/**
	 * Returns the first set matching both name and start id, or null; each set in the list must
	 * have a non-null name.
	 */
	public BltcScheduleSet getScheduleSetByNameAndAlarmIdStart(ArrayList<BltcScheduleSet> scheduleSets,final String name,final int alarmIdStart) {
		for (BltcScheduleSet scheduleSet2: scheduleSets) {
			if (scheduleSet2.name.equals(name)) {
				if(scheduleSet2.alarmIdStart==alarmIdStart){
					return scheduleSet2;
				}				
			}
		}
		return null;
	}
	
	/**
	 * Linear scan: with duplicate start ids the first in list order wins, and an empty list gives
	 * null.
	 */
	public BltcScheduleSet getScheduleSetByAlarmIdStart(ArrayList<BltcScheduleSet> scheduleSets,final int alarmIdStart) {
		
		for (BltcScheduleSet scheduleSet2: scheduleSets) {
			if(scheduleSet2.alarmIdStart==alarmIdStart){
				return scheduleSet2;
			}				
		}		
		return null;
	}
	
	/**
	 * Unlike toString, each weekday array prints every flag followed by a comma, and date mode
	 * puts start and stop on one line.
	 */
	public String schedulerSetToString(BltcScheduleSet scheduleSet){
		StringBuilder sb = new StringBuilder();
		sb.append("BltcScheduleSet, Name="+scheduleSet.name);
		if(scheduleSet.enable){
			sb.append(", enable\n");
		} else{
			sb.append(", disable\n");
		}
		if(scheduleSet.isWeekMode){
			sb.append("week mMode\n");
			sb.append( String.format("Start, Alarm ID=%d,weekSelect[7]={",scheduleSet.alarmIdStart ));
			
			for(int i=0;i<scheduleSet.weekSelectStart.length;i++){
				sb.append(Boolean.toString(scheduleSet.weekSelectStart[i])+",");
			}				
			
			sb.append( String.format("}\nTime %d:%d",scheduleSet.startHour,scheduleSet.startMinute ));
			
			sb.append( String.format("\nStop, Alarm ID=%d,weekSelect[7]={",scheduleSet.alarmIdStop ));
			
			for(int i=0;i<scheduleSet.weekSelectStop.length;i++){
				sb.append(Boolean.toString(scheduleSet.weekSelectStop[i])+",");
			}			
					
			sb.append( String.format("}\nTime %d:%d",scheduleSet.stopHour,scheduleSet.stopMinute));
			
		}else{
			sb.append( "date mMode");			
			
			sb.append( String.format(",Start, AlarmId=%d, date= %d/%d, %d:%d" ,scheduleSet.alarmIdStart,scheduleSet.startMonth,scheduleSet.startDay,scheduleSet.startHour,scheduleSet.startMinute));
			
			sb.append( String.format(",Stop, AlarmId=%d, date= %d/%d, %d:%d" ,scheduleSet.alarmIdStop,scheduleSet.stopMonth,scheduleSet.stopDay,scheduleSet.stopHour,scheduleSet.stopMinute));		
		}		
		return sb.toString();
	}
	
	/**
	 * Nothing is sent when the lamp or its set is missing; otherwise the remove command goes to
	 * the lamp before the set leaves the local list.
	 */
	public void removeLightScheduleSet(int targetMeshAddr,BltcTimer bltcTimer){
		BltcLights bltcLights = BltcLights.getInstance();
		BltcLight bltcLight = bltcLights.getByMeshAddress(targetMeshAddr);
		if (bltcLight == null) {
			return;
		}

		//removed it from local scheduleSets
		BltcScheduleSet scheduleSet = this.getScheduleSetByAlarmIdStart(bltcLight.scheduleSets, bltcTimer.alarmIdStart);
		if(scheduleSet == null){
			Log.d(TAG,"remove schedule, scheduleSet not found "+bltcTimer.name);					
			return;
		}else{				
			//delete it from lamp
			BltcMeshCommand.getInstance().alarmRemove(bltcLight.meshAddress,scheduleSet);
			
			bltcLight.scheduleSets.remove(scheduleSet);	
		}
	}
	
	//remove the timer from the group and all group members
	public void removeGroupScheduleSet(int targetMeshAddr,BltcTimer bltcTimer){
		BltcGroups bltcGroups = BltcGroups.getInstance();
		BltcGroup bltcGroup = bltcGroups.getByMeshAddress(targetMeshAddr);		
		// Used only in a log message; the conversion returns the timer name unchanged.
		String groupMemberScheduleSetName = this.converToGroupMemberScheduleName(bltcTimer.name);
		if (bltcGroup == null) {
			return;
		}		
		BltcScheduleSet scheduleSet = this.getScheduleSetByAlarmIdStart(bltcGroup.scheduleSets, bltcTimer.alarmIdStart);
		if(scheduleSet==null){
			Log.d(TAG,"removeTimerByTarget, group scheduleSet not found "+bltcTimer.name);		
			return;
		}else{			
			// Member copies are found by the same start id and dropped only from the local lists;
			// a member with no copy is logged and skipped, and a single remove command, addressed
			// to the group, goes out after the loop.
			for(int i=0;i<bltcGroup.getMemberSize();i++){
				BltcLight bltcLight = bltcGroup.getMemberLight(i);
				BltcScheduleSet member_scheduleSet = this.getScheduleSetByAlarmIdStart(bltcLight.scheduleSets, bltcTimer.alarmIdStart);
				if(member_scheduleSet==null){
					Log.d(TAG,"remove schedule, group member scheduleSet not found "+groupMemberScheduleSetName);		
					
				}else{				
					//delete it from local scheduleSet 
					bltcLight.scheduleSets.remove(member_scheduleSet);
				}
			}
			//delete it from lamp
			BltcMeshCommand.getInstance().alarmRemove(bltcGroup.meshAddress, scheduleSet);	
			
			//delete it from local scheduleSet 
			bltcGroup.scheduleSets.remove(scheduleSet);	
		}		
	}

	
	/**
	 * Addresses below 0x8000 are looked up as lamps and everything from 0x8000 up as groups;
	 * returns null when the lamp or group is unknown or has no set with the timer's start id.
	 */
	public BltcScheduleSet getSchebuleSet(BltcTimer bltcTimer){
		if(bltcTimer.targetMeshAddr< 0x8000) {//lamp	
		
			BltcLights	bltcLights = BltcLights.getInstance();				
			BltcLight bltcLight = bltcLights.getByMeshAddress(bltcTimer.targetMeshAddr);
			if(bltcLight==null){
				return null;
			}
		
			BltcScheduleSet scheduleSet = this.getScheduleSetByAlarmIdStart(bltcLight.scheduleSets, bltcTimer.alarmIdStart);
			return scheduleSet;
		}else{//group
						
			BltcGroups bltcGroups = BltcGroups.getInstance();
			BltcGroup bltcGroup=bltcGroups.getByMeshAddress(bltcTimer.targetMeshAddr);
			if(bltcGroup==null){
				return null;
			}
			
			BltcScheduleSet scheduleSet = this.getScheduleSetByAlarmIdStart(bltcGroup.scheduleSets, bltcTimer.alarmIdStart);
			return scheduleSet;			
		}
		
	}

	
	
	
	/**
	 * The timer's set must exist, since the lookup result is used without a null check. Only the
	 * enable flag, mode, weekday arrays (copied) and month, day, hour and minute are taken over;
	 * name, ids, actions, scene ids and seconds stay as they were, and the change command then
	 * carries the updated local set to the timer's target.
	 */
	public void modifyLightScheduleSet(BltcTimer bltcTimer,BltcScheduleSet newScheduleSet){
		BltcScheduleSet scheduleSet = getSchebuleSet(bltcTimer);
		scheduleSet.enable=newScheduleSet.enable;
		scheduleSet.isWeekMode=newScheduleSet.isWeekMode;
		
		scheduleSet.weekSelectStart=newScheduleSet.weekSelectStart.clone();
		scheduleSet.weekSelectStop=newScheduleSet.weekSelectStop.clone();
		
		scheduleSet.startMonth = newScheduleSet.startMonth;
		scheduleSet.startDay = newScheduleSet.startDay;
		scheduleSet.startHour = newScheduleSet.startHour;
		scheduleSet.startMinute = newScheduleSet.startMinute;
		
		scheduleSet.stopMonth = newScheduleSet.stopMonth;
		scheduleSet.stopDay = newScheduleSet.stopDay;
		scheduleSet.stopHour = newScheduleSet.stopHour;
		scheduleSet.stopMinute = newScheduleSet.stopMinute;
		
		//send alarm update to the target
		BltcMeshCommand.getInstance().alarmChange(bltcTimer.targetMeshAddr, scheduleSet);
	}
	
	//for group , scheduleSet
	public void modifyGroupScheduleSet(BltcTimer bltcTimer,BltcScheduleSet newScheduleSet){
		
		// The group and every member's set with the same start id must exist, since neither lookup
		// is checked for null before use.
		BltcGroups bltcGroups = BltcGroups.getInstance();
		BltcGroup bltcGroup=bltcGroups.getByMeshAddress(bltcTimer.targetMeshAddr);
		
		BltcScheduleSet scheduleSet = getSchebuleSet(bltcTimer);
		
		scheduleSet.enable=newScheduleSet.enable;
		scheduleSet.isWeekMode=newScheduleSet.isWeekMode;
		
		scheduleSet.weekSelectStart=newScheduleSet.weekSelectStart.clone();
		scheduleSet.weekSelectStop=newScheduleSet.weekSelectStop.clone();
		
		scheduleSet.startMonth = newScheduleSet.startMonth;
		scheduleSet.startDay = newScheduleSet.startDay;
		scheduleSet.startHour = newScheduleSet.startHour;
		scheduleSet.startMinute = newScheduleSet.startMinute;
		
		scheduleSet.stopMonth = newScheduleSet.stopMonth;
		scheduleSet.stopDay = newScheduleSet.stopDay;
		scheduleSet.stopHour = newScheduleSet.stopHour;
		scheduleSet.stopMinute = newScheduleSet.stopMinute;
		
		//update group member's also
		for(int i=0;i<bltcGroup.getMemberSize();i++){
			BltcLight bltcLight = bltcGroup.getMemberLight(i);
			
			BltcScheduleSet member_scheduleSet = this.getScheduleSetByAlarmIdStart(bltcLight.scheduleSets, bltcTimer.alarmIdStart);
			member_scheduleSet.enable = newScheduleSet.enable;
			member_scheduleSet.isWeekMode=newScheduleSet.isWeekMode;
			
			member_scheduleSet.weekSelectStart= newScheduleSet.weekSelectStart.clone();
			member_scheduleSet.weekSelectStop= newScheduleSet.weekSelectStop.clone();
			
			member_scheduleSet.startMonth = newScheduleSet.startMonth;
			member_scheduleSet.startDay = newScheduleSet.startDay;
			member_scheduleSet.startHour = newScheduleSet.startHour;
			member_scheduleSet.startMinute = newScheduleSet.startMinute;
			
			member_scheduleSet.stopMonth = newScheduleSet.stopMonth;
			member_scheduleSet.stopDay = newScheduleSet.stopDay;
			member_scheduleSet.stopHour = newScheduleSet.stopHour;
			member_scheduleSet.stopMinute = newScheduleSet.stopMinute;
		}

		//send alarm update to the target
		BltcMeshCommand.getInstance().alarmChange(bltcGroup.meshAddress, scheduleSet);
	}
	
	/**
	 * Walks the address's id range two at a time and builds one set for each pair whose start and
	 * stop alarms are both present in alarmInfos; a pair missing either half is skipped. Example:
	 * for a lamp the range is 1 to 8, so pairs 1/2, 3/4, 5/6 and 7/8 are checked.
	 */
	public ArrayList<BltcScheduleSet> getScheduleSets(ArrayList<BltcAlarmInfo> alarmInfos,int meshAddress){
		
		int maxAlarmIdUsed = getAlarmIdMax(meshAddress);
		int minAlarmIdUsed=getAlarmIdMin(meshAddress);
		
		ArrayList<BltcScheduleSet> bltcScheduleSets = new ArrayList<BltcScheduleSet>();		
		
		
		for(int i=minAlarmIdUsed;i<=maxAlarmIdUsed;){ //there are two alarms for a timer
			BltcAlarmInfo bltcAlarmInfo= null;
			
			bltcAlarmInfo = this.getBltcAlarmInfo(alarmInfos,i);
			BltcAlarmInfo bltcAlarmInfo2 = null;
			
			bltcAlarmInfo2 = this.getBltcAlarmInfo(alarmInfos,i+1);
			
			
			if(bltcAlarmInfo!=null&&bltcAlarmInfo2!=null){
				
				BltcScheduleSet scheduleSet = getScheduleSet(bltcAlarmInfo, bltcAlarmInfo2, meshAddress);
		
				bltcScheduleSets.add(scheduleSet);
				
			}
			
			i=i+2;
		}
		return bltcScheduleSets;		
	}
	
	/**
	 * First alarm with the given id in list order, or null when none matches.
	 */
	private BltcAlarmInfo getBltcAlarmInfo(final ArrayList<BltcAlarmInfo> alarmInfos,final int alarmId){
		for(BltcAlarmInfo alarmInfo:alarmInfos){
			if(alarmInfo.id==alarmId){
				return alarmInfo;
			}
		}
		
		return null;
	}
	
	
	/**
	 * The weekday arrays are taken by reference, so the set shares them with the alarm infos; stop
	 * action and stop scene id are not read and keep their defaults OFF and 0.
	 */
	public BltcScheduleSet getScheduleSet(BltcAlarmInfo startAlarmInfo,BltcAlarmInfo stopAlarmInfo,int meshAddress){
		
		BltcScheduleSet bltcScheduleSet = new BltcScheduleSet();
		bltcScheduleSet.enable=startAlarmInfo.enable;
		bltcScheduleSet.alarmIdStart = startAlarmInfo.id;
		bltcScheduleSet.alarmIdStop = stopAlarmInfo.id;
		bltcScheduleSet.isWeekMode = startAlarmInfo.isWeekMode();
		
		bltcScheduleSet.weekSelectStart = startAlarmInfo.weekSelected;
		bltcScheduleSet.startMonth = startAlarmInfo.getMonth();
		bltcScheduleSet.startDay = startAlarmInfo.getDay();
		bltcScheduleSet.startHour = startAlarmInfo.getHour();
		bltcScheduleSet.startMinute = startAlarmInfo.getMinute();
		
		
		bltcScheduleSet.weekSelectStop = stopAlarmInfo.weekSelected;
		bltcScheduleSet.stopMonth = stopAlarmInfo.getMonth();
		bltcScheduleSet.stopDay = stopAlarmInfo.getDay();
		bltcScheduleSet.stopHour = stopAlarmInfo.getHour();
		bltcScheduleSet.stopMinute = stopAlarmInfo.getMinute();	
		
		bltcScheduleSet.startAction = startAlarmInfo.action.getValue();
		bltcScheduleSet.startSceneId = startAlarmInfo.sceneId;
		
		// The name comes from the stop id: ids 1 and 2 give Timer_1, 7 and 8 give Timer_4, 9 and
		// 10 give Timer_5.
		bltcScheduleSet.name="Timer_"+bltcScheduleSet.alarmIdStop/2;
		
		//the target is group, it is for timer for group-member
		if(meshAddress<=0x8010&&meshAddress>=0x8001){ //group member's
			bltcScheduleSet.name = converToGroupMemberScheduleName( bltcScheduleSet.name);
		}
		
		return bltcScheduleSet;
	}
	
	/**
	 * Same search as getScheduleSetByAlarmIdStart.
	 */
	public BltcScheduleSet getScheduleSet(final ArrayList<BltcScheduleSet> scheduleSets,final int alarmIdStart){
		
		for(BltcScheduleSet scheduleSet:scheduleSets){
			if(scheduleSet.alarmIdStart==alarmIdStart){
				return scheduleSet;
			}
		}
		return null;	
	}
	
	/**
	 * Copies every field except the name and the two alarm ids; unlike the modify methods, the
	 * weekday arrays are shared with newScheduleSet rather than copied.
	 */
	public void updateScheduleset(BltcScheduleSet scheduleSet4Update,final BltcScheduleSet newScheduleSet){
		
		
		scheduleSet4Update.enable = newScheduleSet.enable;
		scheduleSet4Update.isWeekMode = newScheduleSet.isWeekMode;
		
		
		scheduleSet4Update.weekSelectStart= newScheduleSet.weekSelectStart;
		scheduleSet4Update.startMonth = newScheduleSet.startMonth;
		scheduleSet4Update.startDay = newScheduleSet.startDay;
		scheduleSet4Update.startHour = newScheduleSet.startHour;
		scheduleSet4Update.startMinute = newScheduleSet.startMinute;
		
		scheduleSet4Update.weekSelectStop= newScheduleSet.weekSelectStop;
		scheduleSet4Update.stopMonth = newScheduleSet.stopMonth;
		scheduleSet4Update.stopDay = newScheduleSet.stopDay;
		scheduleSet4Update.stopHour = newScheduleSet.stopHour;
		scheduleSet4Update.stopMinute = newScheduleSet.stopMinute;
				
		scheduleSet4Update.startAction = newScheduleSet.startAction;
		scheduleSet4Update.startSceneId = newScheduleSet.startSceneId;
		scheduleSet4Update.startSecond = newScheduleSet.startSecond;
		scheduleSet4Update.stopAction = newScheduleSet.stopAction;
		scheduleSet4Update.stopSceneId = newScheduleSet.stopSceneId;
		scheduleSet4Update.stopSecond = newScheduleSet.stopSecond;
	}

	
	/**
	 * Week mode builds a WEEK alarm with the start weekday array (shared, not copied), date mode a
	 * DAY alarm with start month and day; the second is always START_ALARM_SECOND.
	 */
	public BltcAlarmInfo getStartAlarmInfo(BltcScheduleSet bltcScheduleSet){
		BltcAlarmInfo alarmInfo = new 	BltcAlarmInfo();			
		alarmInfo.id=bltcScheduleSet.alarmIdStart;
		alarmInfo.enable=bltcScheduleSet.enable;
		if(bltcScheduleSet.isWeekMode){
			alarmInfo.type = GetAlarmNotificationParser.AlarmType.WEEK;
			alarmInfo.weekSelected = bltcScheduleSet.weekSelectStart;
		}else{
			alarmInfo.type = GetAlarmNotificationParser.AlarmType.DAY; 
			alarmInfo.setMonth(bltcScheduleSet.startMonth);
			alarmInfo.setDay(bltcScheduleSet.startDay);
		}
		alarmInfo.setHour(bltcScheduleSet.startHour);
		alarmInfo.setMinute(bltcScheduleSet.startMinute);
		alarmInfo.setSecond(START_ALARM_SECOND);
		
		if(bltcScheduleSet.startAction==BltcScheduleSet.ACTION_OFF ){
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.OFF;
		} else if(bltcScheduleSet.startAction==BltcScheduleSet.ACTION_ON ){
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.ON;
		} else if(bltcScheduleSet.startAction==BltcScheduleSet.ACTION_SCENE ){
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.SCENE;
		} else{
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.ON;
		}
		
		alarmInfo.sceneId=bltcScheduleSet.startSceneId;
		
		return alarmInfo;
		
	}
	/**
	 * Mirrors the start conversion for the stop alarm with second 0; any stopAction other than
	 * ACTION_SCENE yields an OFF alarm.
	 */
	public BltcAlarmInfo getStopAlarmInfo(BltcScheduleSet bltcScheduleSet){
		BltcAlarmInfo alarmInfo = new 	BltcAlarmInfo();			
		alarmInfo.id=bltcScheduleSet.alarmIdStop;
		alarmInfo.enable=bltcScheduleSet.enable;
		if(bltcScheduleSet.isWeekMode){
			alarmInfo.type = GetAlarmNotificationParser.AlarmType.WEEK;
			alarmInfo.weekSelected = bltcScheduleSet.weekSelectStop;
		}else{
			alarmInfo.type = GetAlarmNotificationParser.AlarmType.DAY;
			alarmInfo.setMonth(bltcScheduleSet.stopMonth);
			alarmInfo.setDay(bltcScheduleSet.stopDay);
		}
		alarmInfo.setHour(bltcScheduleSet.stopHour);
		alarmInfo.setMinute(bltcScheduleSet.stopMinute);
		alarmInfo.setSecond(STOP_ALARM_SECOND);
				
		if(bltcScheduleSet.stopAction==BltcScheduleSet.ACTION_OFF ){
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.OFF;
		} else if(bltcScheduleSet.stopAction==BltcScheduleSet.ACTION_ON ){
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.OFF;
		} else if(bltcScheduleSet.stopAction==BltcScheduleSet.ACTION_SCENE ){
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.SCENE;
		} else{
			alarmInfo.action =GetAlarmNotificationParser.AlarmAction.OFF;
		}
		alarmInfo.sceneId=bltcScheduleSet.stopSceneId;
		return alarmInfo;
		
	}
	
	/**
	 * Returns its argument unchanged, so group member sets carry the same name as the group's set.
	 */
	public String converToGroupMemberScheduleName(String groupName){
		return 	groupName;
	}
	
	/**
	 * Group addresses 0x8001 to 0x8010 give the top of an eight-id block, e.g. 0x8001 gives 16 and
	 * 0x8010 gives 136; any other address gives the lamp maximum 8.
	 */
	public int getAlarmIdMax(int meshAddress){
		int startAlarmId;
		int stopAlarmId;		
		if(meshAddress>=0x8001&&meshAddress<=0x8010){
			startAlarmId = (meshAddress-0x8001+1)*8+1;
			stopAlarmId = startAlarmId+8-1;
			return stopAlarmId;		
		}else{
			return 8;
		}	
	}
	/**
	 * Start of the same block, e.g. 0x8001 gives 9 and 0x8010 gives 129; any other address,
	 * including ones above 0x8010, gives 1.
	 */
	public int getAlarmIdMin(int meshAddress){
		int startAlarmId;
		if(meshAddress>=0x8001&&meshAddress<=0x8010){
			startAlarmId = (meshAddress-0x8001+1)*8+1;			
			return startAlarmId;		
		}else{
			return 1;
		}
	}
	
}
