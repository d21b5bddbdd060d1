/*
 * Defines an Exception subclass whose only data is the message passed to Exception.
 */
package com.norbevex.music.tv

class UnexpectedProcessDeath(message: String) : Exception(message)
