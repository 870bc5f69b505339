/*
 * Tests ActivityStateRecorder, which follows the current activity through Application lifecycle
 * callbacks and pushes numbered states to ActivityStateManager listeners. The spy collects every
 * pushed state. Before each test the shared manager is reset to 0 and the spy added; after each
 * test the spy is removed. SdkActivity sits in a com.vivo package and is not tracked as a game
 * activity.
 */
package com.vivo.unionsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import com.vivo.unionsdk.core.lifecycle.ActivityStateListener;
import com.vivo.unionsdk.core.lifecycle.ActivityStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityStateRecorderTest {
    /** In a com.vivo. package, so not a tracked (game) activity. */
    public static class SdkActivity extends Activity {
    }

    /**
     * This is a singleton shared across tests, which is why listen resets its state and
     * stopListening removes the spy.
     */
    private final ActivityStateManager manager = ActivityStateManager.getInstance();
    private final List<Integer> pushed = new ArrayList<>();
    private final ActivityStateListener spy = pushed::add;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        manager.setState(0);
        manager.addListener(spy);
    }

    @After
    public void stopListening() {
        manager.removeListener(spy);
    }

    @Test
    public void currentActivityAndDerivedStatesFollowTheLifecycle() {
        ActivityStateRecorder recorder = new ActivityStateRecorder();
        recorder.registerCallbacks(app);

        // Creating and resuming an ordinary activity pushes 3 then 4 and makes it current.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        assertSame(game.get(), recorder.getCurrentActivity());
        assertEquals(Arrays.asList(3, 4), pushed);

        // Pausing pushes 5. Starting SdkActivity pushes nothing and does not become current.
        // Stopping the game pushes 7.
        game.pause();
        ActivityController<SdkActivity> sdk = Robolectric.buildActivity(SdkActivity.class).setup();
        game.stop();
        assertSame(game.get(), recorder.getCurrentActivity());
        assertEquals(Arrays.asList(3, 4, 5, 7), pushed);

        // Destroying the game makes the SDK activity current. Once that one is destroyed too, none
        // is current, and 6 is pushed once.
        game.destroy();
        assertSame(sdk.get(), recorder.getCurrentActivity());
        sdk.pause().stop().destroy();
        assertNull(recorder.getCurrentActivity());
        assertEquals(Arrays.asList(3, 4, 5, 7, 6), pushed);
    }

    @Test
    public void restoredRecorderReplaysOnceOnState2() {
        // The 1 comes from setState; while this recorder watches the game activity starting, it
        // pushes neither 3 nor 4.
        manager.setState(1);
        ActivityStateRecorder before = new ActivityStateRecorder();
        before.registerCallbacks(app);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        before.unregisterCallbacks(app);
        assertEquals(Arrays.asList(1), pushed);

        ActivityStateRecorder after = new ActivityStateRecorder();
        after.restorePrevActivities(before.getActivities());
        assertSame(game, after.getCurrentActivity());

        // The first setState(2) pushes 2 and then replays 3 and 4 for the restored activity. The
        // second pushes only 2, so the replay happens once.
        manager.setState(2);
        manager.setState(2);
        assertEquals(Arrays.asList(1, 2, 3, 4, 2), pushed);
    }
}
