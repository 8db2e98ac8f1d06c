/*
 * Record of one ad view: ids, coordinates and a timestamp.
 */
package com.nordedex.curio.model;

public class AdView {
    public int AdViewID;
    public int AdContentID;
    public int UserID;
    public int Latitude;
    public int Longitude;
    public long Timestamp;
}
