/*
 * An Exception that carries only a message string, which is passed to the base class.
 */
package com.jalvodex.app.data

class ApiException(message: String) : Exception(message)
