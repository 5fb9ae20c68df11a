package com.ekoapp.ekosdk.internal.data.model

/**
 * The signed-in account that a session is established for.
 */
class EkoAccount(val userId: String)
