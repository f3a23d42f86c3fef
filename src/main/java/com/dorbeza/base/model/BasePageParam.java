/*
 * Serializable set of IDs passed between screens. PARAM_KEY is its fixed string key.
 */
package com.dorbeza.base.model;

import java.io.Serializable;

public class BasePageParam implements Serializable {

	public long userId;
	public long cardId;
	public long gymId;
	public long coachId;
	public long courseId;
	
    public static final String PARAM_KEY = "PageParam";
}
