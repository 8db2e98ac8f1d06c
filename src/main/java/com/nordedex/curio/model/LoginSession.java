/*
 * Record of one login session: user, tokens, platform and creation time.
 */
package com.nordedex.curio.model;

public class LoginSession {

    public int LoginSessionID;
    public int UserID;
    public String LoginToken;
    public String FacebookToken;
    public String PushToken;
    public String Platform;
    public long CreatedOnUnixDate;

}
