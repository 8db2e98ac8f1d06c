/*
 * Store record with name, coordinates, radius and chain name.
 */
package com.nordedex.curio.model;

public class Store {

    public int StoreId;
    public String Name;
    public double Latitude;
    public double Longitude;
    public float Radius;

    public String StoreChainName;
}
