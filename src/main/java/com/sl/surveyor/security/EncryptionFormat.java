/*
 * Names the stored-secret forms that MultiFormatDecryptor.detectFormat tells apart; PLAINTEXT is
 * the fallback for anything unrecognised.
 */
package com.sl.surveyor.security;

/**
 * The forms a stored secret can take: plain text, the legacy Blowfish form (Base64, key in the
 * app home's .inf file), the legacy AES-128-CBC form ("ENC:" prefix) and the current AES-256-GCM
 * form ("GCM:" prefix).
 */
public enum EncryptionFormat
{
	PLAINTEXT, BLOWFISH, AES_128_CBC, AES_256_GCM
}
