/*
 * Page-list operations on kids, reached through the nullable global kidHolder.
 */
package com.cylatra.behave

interface KidHolder {
    fun addKid(kid: Kid)
    fun getKid(position: Int): Kid
    fun getKidPosition(kid: Kid): Int
    fun removeKid(kid: Kid)
}

var kidHolder: KidHolder? = null
