/*
 * Lists the two kinds of endpoint a transfer can target.
 */
package com.garmetia.app.core

enum class TransferEndpointType { SSH, PC_RECEIVER }
