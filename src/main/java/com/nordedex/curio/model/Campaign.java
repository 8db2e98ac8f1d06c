/*
 * Campaign record: id, name, image URL and one AdContent.
 */
package com.nordedex.curio.model;

public class Campaign {

    public String id;
    public String name;
    public String imageURL;
    public AdContent ad;

}
