/*
 * Store chain record: id, admin user id and name.
 */
package com.nordedex.curio.model;

public class StoreChain {

    public int StoreChainID;
    public int AdminUserID;
    public String Name;
}
