package com.xd.intl.common.base

/** The SDK's error, with its code. */
class XDGError(val code: Int, message: String) : Exception(message)
