/*
 * Two kinds; MediaLibrary maps each to the images or the video collection.
 */
package com.garmetia.app.core

enum class MediaKind { PHOTO, VIDEO }
