package com.garvidex.garvidex.calendar;

/**
 * Common base of the events the app stores: profiles (ProfileEvent) and its copies of calendar
 * events (CalendarEvent2). Their row id is EventTrigger.getId().
 */
public abstract class BaseEvent extends EventTrigger {
}
