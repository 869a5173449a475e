package com.ralnoro.util.setinit;

/**
 * Verifier that verifies products based on a license server.
 */
public abstract class SetinitLicenseServerVerifier implements SetinitVerifierInterface {
}
