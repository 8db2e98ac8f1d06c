/*
 * Ad content record made parcelable by Parceler's @Parcel; points, frequency and maxFrequency
 * start at 0.
 */
package com.nordedex.curio.model;

import org.parceler.Parcel;

@Parcel
public class AdContent {

    public String name;
    public String url;
    public String sex;
    public int points = 0;
    public boolean ValidTime;
    public int contentIndex;
    public int type;

    public int frequency = 0;
    public int maxFrequency = 0;
    public boolean viewed;

    public String campaignId;

    public int index;
}
