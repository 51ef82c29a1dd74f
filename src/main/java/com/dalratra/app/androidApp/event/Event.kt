/*
 * Shared base type for the event classes below; declares no members.
 */
package com.dalratra.app.androidApp.event

abstract class Event
