/*
 * Wraps single Android platform calls in static methods: reading the code and message of a Health
 * Connect exception, and constructing Health Connect request builders and credential-provider
 * service objects. Each method makes one call and returns its result, and several methods are
 * empty. No fields exist, so calls share no state and need no order.
 */
package androidx.emoji2.text;

import android.app.slice.Slice;
import android.health.connect.HealthConnectException;
import android.health.connect.ReadRecordsRequestUsingIds;
import android.health.connect.changelog.ChangeLogsRequest;
import android.os.Bundle;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CredentialEntry;

public final class ConcurrencyHelpers$Handler28Impl$$ExternalSyntheticApiModelOutline0 {
    public static void noOp() {
    }

    /**
     * Returns the exception's own error code unchanged; a null argument throws
     * NullPointerException.
     */
    public static int getErrorCode(HealthConnectException healthConnectException) {
        int errorCode = healthConnectException.getErrorCode();
        return errorCode;
    }

    public static void noOp1() {
    }

    public static void noOp2() {
    }

    /**
     * The class is passed straight to the builder's constructor.
     */
    public static ReadRecordsRequestUsingIds.Builder newReadRecordsRequestBuilder(Class cls) {
        return new ReadRecordsRequestUsingIds.Builder(cls);
    }

    public static void noOp3() {
    }

    public static void noOp4() {
    }

    /**
     * The string is forwarded unchanged as the builder's only constructor argument.
     */
    public static ChangeLogsRequest.Builder newChangeLogsRequestBuilder(String str) {
        return new ChangeLogsRequest.Builder(str);
    }

    /**
     * Uses the inherited Throwable message, which may be null.
     */
    public static String getErrorMessage(HealthConnectException healthConnectException) {
        String message = healthConnectException.getMessage();
        return message;
    }

    /**
     * All three arguments reach the constructor in the same order.
     */
    public static BeginGetCredentialOption newBeginGetCredentialOption(String str, String str2, Bundle bundle) {
        return new BeginGetCredentialOption(str, str2, bundle);
    }

    public static BeginGetCredentialRequest.Builder newBeginGetCredentialRequestBuilder() {
        return new BeginGetCredentialRequest.Builder();
    }

    public static BeginGetCredentialResponse.Builder newBeginGetCredentialResponseBuilder() {
        return new BeginGetCredentialResponse.Builder();
    }

    /**
     * Pairs the given option with the slice.
     */
    public static CredentialEntry newCredentialEntry(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }
}
