/*
 * A user's purchased coach course, with its remaining sessions and days and the nested coach.
 */
package com.dorbeza.model.beans;

import java.io.Serializable;

public class XUserCoachCourse implements Serializable {
	private static long serialVersionUID = 42L;
	
	public long id;
	public int courseTimes;
	public int remainingCourses;
	public int remainingDays;
	public long courseId;
	public String courseName;
	public int status;
	public boolean isERP;
	/**
	 * Nested object, deserialized as an XCoach.
	 */
	public XCoach coach;
	
}
