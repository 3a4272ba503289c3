package com.garmetia.app.core

/** Upload task lifecycle states. */
enum class UploadStatus { PENDING, CLAIMED, UPLOADING, UPLOADED, VERIFYING, VERIFIED, RETRY, SOURCE_CHANGED, FAILED }
