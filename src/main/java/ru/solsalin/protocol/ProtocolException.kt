package ru.solsalin.protocol

/** Received data cannot be read under the protocol. */
open class ProtocolException(message: String) : Exception(message)
