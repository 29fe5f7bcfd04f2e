/*
 * Checks, under Robolectric, that a profile built from a me reply keeps its stored age, and that
 * the shared profile cache keeps accepting and returning profiles in two cases: after a null
 * entry, and after clean runs while another thread adds and saves. The cache is one singleton
 * shared by every test, so each test checks only ids it added itself.
 */
package com.zentera;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The signed-in user's profile and the shared cache of the profiles the app has seen. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CentralProfilesCache cache = CentralProfilesCache.getInstance();

    private static Profile profile(String id) {
        Profile profile = new Profile();
        profile.setId(id);
        return profile;
    }

    @Test
    public void ownAgeOfAUserWithoutSettingsIsTheStoredOne() {
        // The reply has no settings field, so the 30 asserted below can only come from its
        // top-level age.
        MeDataResponse me = new Gson().fromJson("{\"_id\":\"p1\",\"name\":\"Anna\",\"age\":30,\"user\":{\"_id\":\"u1\"}}", MeDataResponse.class);
        Profile own = new Profile(me);
        AppUserManager.getInstance().setProfile(app, own);
        assertEquals(30, own.getAge());
    }

    @Test
    public void aNullAmongProfilesLeavesTheCacheWorking() {
        // A null inside a list is passed along with a real profile; the single null below is
        // allowed to throw.
        cache.addProfilesToCache(app, Arrays.asList(profile("p2"), null));
        try {
            cache.addProfileToCache(app, null); // as a conversations reply with a null among its profiles does
        } catch (NullPointerException thrown) {
            // the reply's listener catches it
        }
        // A fresh id shows the cache still takes and returns entries after the failed add.
        cache.addProfileToCache(app, profile("p3"));
        assertNotNull(cache.getProfile("p3"));
    }

    @Test
    public void cleaningWhileAnotherThreadAddsAndSavesLeavesTheCacheWorking() throws Exception {
        AppUserManager.getInstance().setProfile(app, profile("me")); // saves are written for a signed-in user
        cache.registerDataManager(new DataManagerInterface<Profile>() { // no list holds any profile: clean drops them all
            public ArrayList<Profile> getData() { return new ArrayList<>(); }
            public boolean contains(String profileID) { return false; }
            public void remove(Context context, String profileID) { }
        });
        List<Profile> seen = new ArrayList<>();
        // Re-adding 2000 profiles each round keeps the add, clean and clear steps long enough to
        // overlap the other thread's work.
        for (int i = 0; i < 2000; i++) seen.add(profile("s" + i));
        AtomicBoolean done = new AtomicBoolean();
        Thread other = new Thread(() -> {
            // The thread loops until done is set; i % 500 puts a save among the adds at i = 0,
            // 500, 1000 and so on.
            for (int i = 0; !done.get(); i++) {
                cache.addProfileToCache(app, profile("o" + i));
                if (i % 500 == 0) cache.saveCache(app);
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if it never ends.
        other.setDaemon(true);
        other.start();
        try {
            for (int round = 0; round < 10; round++) {
                cache.addProfilesToCache(app, seen);
                cache.clean(app);
                cache.clearProfileCache(app);
            }
        } finally {
            // This runs in finally so the adding thread stops and is joined even if a round
            // throws. It is joined before p4 is added, so none of its adds or saves race that
            // final check.
            done.set(true);
            other.join();
        }
        cache.addProfileToCache(app, profile("p4"));
        assertNotNull(cache.getProfile("p4"));
    }
}
