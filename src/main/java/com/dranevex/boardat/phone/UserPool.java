/*
 * Holds a single current user in a static field; the setter and getter share one lock so threads
 * see the latest assignment, which may be null.
 */
package com.dranevex.boardat.phone;

import com.dranevex.message.boardat.user.UserInfo;

/**
 * UserPool is a container used to hold user information
 */
public class UserPool
{
	public static void setCurrentUser(UserInfo user)
	{
		synchronized(lock)
		{
			currentUser = user;
		}
	}
	
	public static UserInfo getCurrentUser()
	{
		UserInfo ret;
		
		synchronized(lock)
		{
			ret = currentUser;
		}
		
		return ret;
	}
	
	private static UserInfo currentUser = null;
	private static Object lock = new Object();
}
