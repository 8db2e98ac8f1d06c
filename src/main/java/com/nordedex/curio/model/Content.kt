/*
 * Holds a content item's type, url and frequency; reading url before it is assigned throws.
 */
package com.nordedex.curio.model

class Content{

    var type:Int = 0
    lateinit var url:String
    var frequency:Int = 0
}
