package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: initializeApp(context) initializes the app and keeps its
 * application context for the other Firebase stand-ins.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    public final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        return instance;
    }
}
