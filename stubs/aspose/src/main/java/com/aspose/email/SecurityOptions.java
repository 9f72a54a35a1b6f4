/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

/**
 * Connection security: SSLImplicit opens TLS at once (imaps), Auto starts plain and upgrades with
 * STARTTLS where the server offers it.
 */
public final class SecurityOptions {

    public static final int SSLImplicit = 2;
    public static final int Auto = 256;

    private SecurityOptions() {
    }
}
