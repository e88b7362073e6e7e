/*
 * Carries one login's account to the game: uid, name and currency are fixed when built and read
 * through getters, and nothing in this class sets adult or platform, so they read false and null.
 */
package com.dornebex.login;

/**
 * The account a login gives the game, which receives it as JSON. adult and platform are left
 * unset where the channel gives none.
 */
public class LoginResult {
    private final String uid;
    private final String uname;
    /**
     * Currency code for the account's payments; every login SDKEntry builds gives "USD".
     */
    private final String monetaryunit;
    private boolean adult;
    private String platform;

    public LoginResult(String uid, String uname, String monetaryunit) {
        this.uid = uid;
        this.uname = uname;
        this.monetaryunit = monetaryunit;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getMonetaryunit() {
        return monetaryunit;
    }

    public boolean isAdult() {
        return adult;
    }

    public String getPlatform() {
        return platform;
    }
}
