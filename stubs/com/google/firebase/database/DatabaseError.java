// Stand-in for Firebase Realtime Database (not served here): an error handed to onCancelled. The
// in-memory tree never refuses a read, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
