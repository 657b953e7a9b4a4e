package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games (not served): the achievements each player (Google account) has
 * unlocked, kept in memory. The achievements screen's intent lists them in EXTRA_UNLOCKED.
 */
public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private static final Map<String, Set<String>> unlocked = new HashMap<>();

    private final String mPlayer;

    AchievementsClient(GoogleSignInAccount account) {
        mPlayer = account.getEmail();
    }

    public void unlock(String id) {
        synchronized (unlocked) {
            if (!unlocked.containsKey(mPlayer)) {
                unlocked.put(mPlayer, new LinkedHashSet<String>());
            }
            unlocked.get(mPlayer).add(id);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        // Unlocks are kept only in this process's memory, and the intent just carries their ids,
        // unlike Play Games, whose servers keep them and whose intent opens its achievements
        // screen.
        Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
        synchronized (unlocked) {
            Set<String> ids = unlocked.get(mPlayer);
            intent.putStringArrayListExtra(EXTRA_UNLOCKED, ids == null ? new ArrayList<String>() : new ArrayList<>(ids));
        }
        return Tasks.forResult(intent);
    }
}
