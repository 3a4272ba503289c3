/*
 * Exception with a fixed message that hands its HostTrustRequest to whoever catches it.
 */
package com.garmetia.app.core

class HostTrustRequired(val request: HostTrustRequest) : Exception("请核对电脑的 SSH 主机指纹")
