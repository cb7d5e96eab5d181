// Stand-in for Firebase Realtime Database (not served by the registry): thrown for invalid paths or
// values and for values that can't be read as the asked class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
