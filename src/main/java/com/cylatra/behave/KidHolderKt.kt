@file:JvmName("KidHolderKt")

package com.cylatra.behave

/**
 * Shared holder. It stays null until assigned; shown callers use ?. and skip the update while it
 * is null.
 */
var kidHolder: KidHolder? = null
