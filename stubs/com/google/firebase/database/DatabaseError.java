// Stand-in for Firebase Realtime Database (not served by the registry): an error handed to listeners.
// The in-memory tree has no permission or network errors, so it only wraps a failed write.
package com.google.firebase.database;

public class DatabaseError {
    private static final int UNKNOWN_ERROR = -999;
    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(UNKNOWN_ERROR, String.valueOf(e.getMessage()));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
