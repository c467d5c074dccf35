/*
 * Robolectric shadows that let the framework's APK parsing run on the JVM. MappedFile replaces the
 * memory-mapped digest feed with positioned file reads. ParsedSigningInfo makes SigningInfo report
 * the signers found in the parsed archive's SigningDetails. When no details were parsed, it falls
 * back to the values a test set through ShadowSigningInfo.
 */
package com.selredex.meatsoft;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in parsing signed APKs under Robolectric, as a device does (registered in
 * robolectric.properties, for the tests and the start example).
 */
public final class ApkShadows {
    private ApkShadows() {
    }

    /** Reads the APK's bytes plainly; the framework's memory map needs a JVM-internal buffer. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedFile {
        @RealObject
        private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
            // The data source's window begins at mFilePosition in the file, so the read starts
            // there plus the requested offset; with position 1000 and offset 24, reading starts at
            // byte 1024.
            long start = ReflectionHelpers.<Long>getField(this.real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            FileInputStream in = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(this.real, "mFd"));
            // A channel read may return fewer bytes than asked. The loop repeats at start plus the
            // buffer's position until size bytes are in, and a negative count means the file ended
            // first.
            while (bytes.hasRemaining()) {
                if (in.getChannel().read(bytes, start + bytes.position()) < 0) {
                    throw new IOException("APK ends early");
                }
            }
            // flip sets the limit to the bytes read and the position to zero, so the digester sees
            // exactly those bytes.
            bytes.flip();
            // DataDigester is not reachable at compile time here, so consume is looked up and
            // invoked by reflection.
            Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes);
        }
    }

    /** Answers what a test set, else the signers parsed from the archive. */
    @Implements(SigningInfo.class)
    public static class ParsedSigningInfo extends ShadowSigningInfo {
        @RealObject
        private SigningInfo real;

        @Implementation
        @Override
        protected boolean hasMultipleSigners() {
            // More than one parsed signer means multiple signers. With nothing parsed, the answer
            // is whatever the base shadow holds.
            Signature[] parsed = parsed(false);
            return parsed != null ? parsed.length > 1 : super.hasMultipleSigners();
        }

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] parsed = parsed(false);
            return parsed != null ? parsed : super.getApkContentsSigners();
        }

        @Implementation
        @Override
        protected Signature[] getSigningCertificateHistory() {
            Signature[] parsed = parsed(true);
            return parsed != null ? parsed : super.getSigningCertificateHistory();
        }

        /**
         * Returns null when the real SigningInfo has no signing details or they hold no
         * signatures; callers then use the shadow's set values. For history, the past certificates
         * are used when present, else the current signatures.
         */
        private Signature[] parsed(boolean history) {
            SigningDetails details = this.real.getSigningDetails();
            if (details == null || !details.hasSignatures()) {
                return null;
            }
            Signature[] past = details.getPastSigningCertificates();
            return history && past != null ? past : details.getSignatures();
        }
    }
}
