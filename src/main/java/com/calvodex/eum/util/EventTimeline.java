package com.calvodex.eum.util;

import java.util.LinkedList;
import java.util.List;

public class EventTimeline {

	
	public EventTimeline() {
		
	}
	
	private LinkedList<String[]> eventArgs = new LinkedList<>();
	private LinkedList<Long> eventTimes = new LinkedList<>();
	private LinkedList<String> eventTitles = new LinkedList<>();
	
	
	/**
	 * Add an event with the system current time
	 * @param eventTitle
	 * @param eventArgs
	 */
	public void addEvent(String eventTitle, String...eventArgs) {
		addEvent(System.currentTimeMillis(), eventTitle, eventArgs);
	}
	
	/**
	 * Add an event with the given event time
	 * @param eventTime
	 * @param eventTitle
	 * @param eventArgs
	 */
	public void addEvent(long eventTime, String eventTitle, String... eventArgs) {
		
		if(eventArgs == null) {
			eventArgs = new String[] {"null"};
		}
		eventTimes.add(eventTime);
		eventTitles.add(eventTitle); 
		this.eventArgs.add(eventArgs); 
		
	}
	
	public List<String> getEvents(){
		
		LinkedList<String> events = new LinkedList<>();
		
		for (int i = 0; i < eventTimes.size(); i++) { 
			String eventValue = eventTimes.get(i) + "_sep_" + eventTitles.get(i) + "_sep_" + String.join("_asep_", eventArgs.get(i)).replaceAll("\n", ""); 
			events.add(eventValue);
		}
		
		return events;
	}
	
	public String getEventsAsString(){
		return Util.escapeXML(String.join("_esep_", getEvents()));
	}
}
