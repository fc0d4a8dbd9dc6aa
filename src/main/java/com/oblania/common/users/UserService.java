/*
 * A contract that supplies the current session and the user's information.
 */
package com.oblania.common.users;

public interface UserService { Session session();

    UserInfo userInfo();
}
