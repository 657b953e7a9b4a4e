package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication (not served). Users live in memory for the process, one per e-mail address; the stand-in sign-in
 * screen signs them in.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }

    /**
     * Signs in the user of this address with the "password" provider, made on its first sign-in.
     */
    public synchronized FirebaseUser signInWithEmail(String email) {
        FirebaseUser user = mUsers.get(email);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, "password");
            mUsers.put(email, user);
        }
        mCurrentUser = user;
        return user;
    }
}
