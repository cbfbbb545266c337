package com.example;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class PasswordUtil {
    // The SHA-256 of the password's UTF-8 bytes as lowercase hex, with no salt and no key, so
    // the same password always gives the same value (printf %s PASSWORD | sha256sum).
    // -change_to_new_id takes this value and must give the same id as -add with the password.
    public static String encryptPassword(String password) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash);
    }
}
