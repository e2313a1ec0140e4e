package com.galvitor.chat.dtn

/**
 * Custom exception for exchange errors.
 */
class ExchangeException(message: String) : Exception(message)
