/*
 * Holds a token string together with an expiry fixed at construction, 120 minutes after the object
 * is created; hasExpired reports whether the current time is past that point.
 */
package com.rentalix.cordova.plugin.tlj;

import java.util.Calendar;
import java.util.Date;

public class TljAuthToken
{
    private static final int TOKEN_EXPIRY_IN_MINUTES = 120;

    private final Date _expiresOn;
    private final String _token;

    public TljAuthToken(String token)
    {
        this._token = token;
        this._expiresOn = this.calculateExpiry();
    }

    public String getToken()
    {
        return this._token;
    }

    public boolean hasExpired()
    {
        // Strictly after, so at the exact expiry instant the token still counts as valid.
        return new Date().after(this._expiresOn);
    }

    private Date calculateExpiry()
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, TOKEN_EXPIRY_IN_MINUTES);

        return cal.getTime();
    }
}
