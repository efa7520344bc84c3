/*
 * Computes the SHA-1 fingerprint of the certificate the running app was signed with, and formats
 * it as colon-separated uppercase hex. getSignatureSha1 reads the package's signatures, parses the
 * first one as an X.509 certificate, digests its full encoding and passes the bytes to
 * toHexString.
 */
package com.quatalor.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Static utility methods for dealing with the SHA1 signature.
 */
public class AppSignature {

    /**
     * Formats each byte as two uppercase hex digits joined by colons, with no trailing colon. An
     * empty array gives an empty string. Example: {5, -1} gives "05:FF".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder buff = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended to int here, so a negative byte yields eight digits (-1
            // gives "ffffffff"). The checks below pad a single digit with a zero and keep only the
            // last two digits.
            String str = Integer.toHexString(bytes[i]);
            int len = str.length();
            if (len == 1)
                str = "0" + str;
            if (len > 2)
                str = str.substring(len - 2, len);

            buff.append(str.toUpperCase());

            if (i < bytes.length - 1)
                buff.append(':');
        }
        return buff.toString();
    }

    public static String getSignatureSha1(Context context) {

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo info = null;

        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first signature is used; when there are several signers, the rest are ignored.
        byte[] cert = info.signatures[0].toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;

        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, not only its public key.
            byte[] publicKey = md.digest(c.getEncoded());
            return toHexString(publicKey);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        // Reached when the SHA1 algorithm or the certificate encoding fails, so callers get null
        // instead of a fingerprint.
        return null;
    }
}
