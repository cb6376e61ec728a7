/*
 * Contract for password-based text encryption: a value from encrypt decrypts only with the same
 * password and salt.
 */
package com.sl.surveyor.security;

/**
 * Encrypts and decrypts text with a key derived from a password and a salt. Failures throw
 * {@link EncryptionException}.
 */
public interface EncryptionService
{
	String encrypt(String plaintext, String password, String salt);

	String decrypt(String ciphertext, String password, String salt);
}
