/*
 * Lists the numeric codes placed in the code field of the JSON responses, each constant carrying
 * the int returned by AsInt. ResponseFactory reads these when it translates BLE errors, exceptions
 * and successes into responses.
 */
package com.rentalix.cordova.plugin.tlj;

public enum TljErrorCode
{
    OK(0),
    Cancelled(1),
    BlueToothGeneral(10),
    BlueToothDisabled(11),
    BlueToothPermissions(12),
    NetworkGeneral(20),
    NetWorkTimeout(21),
    AccessGeneral(30),
    AccessNoAuth(31),
    AccessDenied(32),
    Timeout(40),

    NoInternet(2000),
    NoCloud(2001),
    EmailMissing(2002),
    EmailInvalid(2004),
    FailedToGetMobileKey(2012),
    EstateDoesNotExist(2013),
    EstateInvalid(2015),
    EstateFrozen(2016),
    UnknownUser(2019),
    InvalidUser(2020),
    SoftwareOutOfDate(2053),
    FailedToGetLoginToken(2055),
    InvalidLoginToken(2056),
    InvalidParameter(2058),
    Maintenance(2059),
    InvalidInterface(2060),
    FailedToGetInterface(2061),
    InterfaceFrozen(2062),
    OperationExpired(2063),

    /**
     * The trailing comma before the semicolon is legal Java and ends the constant list.
     */
    UnknownError(9999),;

    TljErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Package-private, so only classes in this package can read the number.
     */
    int AsInt()
    {
        return this.errorCode;
    }

    private int errorCode;
}
