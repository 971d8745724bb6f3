/*
 * An API error that also carries the latest version and its download URL.
 */
package ru.ixtavex.vpn

class UpdateRequiredException(message:String,val latestVersion:String,val downloadUrl:String):ApiException(message)
