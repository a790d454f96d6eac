package com.quatetix.SWCrypto;

/**
 * Return type of SWCrypto.signTerminalRequest, a native call of the crypto library that the app
 * does not make.
 */
public class Envelop {
}
