/*
 * Holds the process-wide current user behind a lock. The user can be set directly or filled in
 * from login info, and in both cases the tourist flag is derived from the email suffix.
 * getCurrentUser never returns null.
 */
package com.dranevex.boardat.phone;

import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.message.boardat.user.UserInfo;

public class UserSession
{
    private static Object lock = new Object();
    private static UserInfo currentUser = null;

    public static void setCurrentUser(UserInfo user)
    {
        synchronized (lock)
        {
            currentUser = user;
            if (currentUser != null)
            {
                // `email` must be non-null. An address ending in the tourist suffix marks the user
                // as a tourist.
                currentUser.is_tourist = currentUser.email.endsWith("boardat.tourist");
            }
        }
    }

    public static void updateFromLogin(AppLoginInfo loginInfo)
    {
        synchronized (lock)
        {
            if (loginInfo != null)
            {
                // An existing user keeps all its other fields; only userid, email and the tourist
                // flag are overwritten.
                if (currentUser == null)
                {
                    currentUser = new UserInfo();
                }

                currentUser.userid = loginInfo.userid;
                currentUser.email = loginInfo.email;
                currentUser.is_tourist = currentUser.email.endsWith("boardat.tourist");
            }
        }
    }

    public static UserInfo getCurrentUser()
    {
        UserInfo user;
        // Only the read of the reference is locked. Callers receive the shared object itself, so
        // their later changes to it happen outside the lock.
        synchronized (lock)
        {
            user = currentUser;
        }

        // placeholder user when nobody is logged in; not stored
        if (user == null)
        {
            user = new UserInfo();
            // Callers can recognise the placeholder by its userid of "-".
            user.userid = "-";
        }

        return user;
    }
}
