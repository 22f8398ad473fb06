/*
 * Exception for a native signal, built from its number, code, errno, fault address and whether a
 * recovery was written. getMessage turns these into one readable line and names the signal when it
 * is one of eight known numbers.
 */
package de.melberio.eightbitwonders;

import java.util.LinkedHashMap;
import java.util.Map;

@androidx.annotation.Keep
public final class NativeSignalException extends Exception {
    private static final int SIGABRT = 6;
    private static final int SIGBUS = 7;
    private static final int SIGFPE = 8;
    private static final int SIGILL = 4;
    private static final int SIGSEV = 11;
    private static final int SIGSTKFLT = 16;
    private static final int SIGTRAP = 5;
    private static final int SIGUSR2 = 12;
    /**
     * Maps the known signal numbers to names for the message; numbers not listed here are printed
     * without a name.
     */
    private static final Map<Integer, String> SIGNALS = new LinkedHashMap() {
        {
            put(SIGABRT, "SIGABRT");
            put(SIGBUS, "SIGBUS");
            put(SIGFPE, "SIGFPE");
            put(SIGSEV, "SIGSEV");
            put(SIGILL, "SIGILL");
            put(SIGSTKFLT, "SIGSTKFLT");
            put(SIGTRAP, "SIGTRAP");
            put(SIGUSR2, "SIGUSR2");
        }
    };
    private final int mAddr;
    private final int mCode;
    private final int mErrno;
    private final boolean mRecoveryWritten;
    private final int mSigno;

    public NativeSignalException(int mSigno, int mCode, int mErrno, int mAddr, boolean mRecoveryWritten) {
        this.mSigno = mSigno;
        this.mCode = mCode;
        this.mErrno = mErrno;
        this.mAddr = mAddr;
        this.mRecoveryWritten = mRecoveryWritten;
    }

    /**
     * For example, signal 11, code 1, address 16, errno 0 and no recovery give "Signal 11 (SIGSEV)
     * received, Code=1, addr=10.", with the address in hexadecimal.
     */
    @Override // java.lang.Throwable
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Signal ");
        sb.append(this.mSigno);
        Map<Integer, String> map = SIGNALS;
        if (map.containsKey(this.mSigno)) {
            sb.append(" (");
            sb.append(map.get(this.mSigno));
            sb.append(") ");
        }
        sb.append("received, Code=");
        sb.append(this.mCode);
        // The address and errno appear only when positive, so a zero value leaves them out.
        if (this.mAddr > 0) {
            sb.append(", addr=");
            sb.append(Integer.toHexString(this.mAddr));
        }
        if (this.mErrno > 0) {
            sb.append(", errno=");
            sb.append(this.mErrno);
        }
        if (this.mRecoveryWritten) {
            sb.append(", recovery written");
        }
        sb.append(".");
        return sb.toString();
    }

    public boolean isRecoveryWritten() {
        return this.mRecoveryWritten;
    }
}
