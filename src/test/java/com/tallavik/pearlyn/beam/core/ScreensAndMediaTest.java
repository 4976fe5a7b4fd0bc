package com.tallavik.pearlyn.beam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.audio.BeamAudioManager;
import com.tallavik.pearlyn.beam.utils.MediaInfoHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;
import com.tallavik.stubs.tv.StandInTv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings, tutorial, about, the notification and the media keys, from the start against the
 * stand-in TV.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAndMediaTest extends AppRun {

    /**
     * Waits until MediaInfoHelper's static isConnected field, read by reflection, is true. Tests
     * that expect traffic on the media-info socket call this first, so that there is a socket to
     * send on.
     */
    private void untilMediaInfo() throws Exception {
        until("media-info socket", () -> ReflectionHelpers.<Boolean>getStaticField(MediaInfoHelper.class, "isConnected"));
    }

    /**
     * True only when the top activity has a view with this id and the view and its parents are
     * visible. A missing view also gives false, so this can test media buttons before they exist.
     */
    private boolean shown(int id) {
        View view = phone.top().findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * The row is a child position in the ListView, so it counts only rows that are laid out. The
     * first test taps double-tap and invert axis, then expects rows 0 and 1 to be checked.
     */
    private SwitchCompat settingsSwitch(int row) {
        ListView list = (ListView) phone.top().findViewById(R.id.settings_listview);
        return (SwitchCompat) list.getChildAt(row).findViewById(R.id.settings_item_switch);
    }

    @Test
    public void settingsPersistChangeThePadOpenTheTutorialAndReachTheTv() throws Exception {
        connect();
        // Launch Cortex and Send bug report travel over the media-info socket, so it has to be up
        // before they are tapped.
        untilMediaInfo();
        phone.run("menu");
        phone.run("tap menu_settings");
        assertTrue(phone.top() instanceof ActivitySettings);
        phone.run("tap Double-tap to select");
        phone.run("tap Invert axis");
        assertTrue(SettingsHelper.isDoubleTap());
        assertTrue(SettingsHelper.isInvertAxis());
        phone.run("tap Launch Cortex");
        // The TV hears the intent in Intent.toUri form ("#Intent;action=...;end") after the
        // "media-info: " prefix.
        untilHeard("media-info: #Intent;action=com.tallavik.razerstreaming.ACTION_START_CORTEX;end");
        phone.run("tap Send bug report");
        untilHeard("media-info: #Intent;action=com.tallavik.razerlogging.ACTION_START_BUGREPORT;end");
        phone.run("tap Gesture tutorial");
        assertTrue(phone.top() instanceof ActivityTutorial);
        // Two backs leave the tutorial and then settings, so reopening settings builds a fresh
        // activity and the checked switches must come from stored settings.
        phone.run("back");
        phone.run("back");
        phone.run("menu");
        phone.run("tap menu_settings");
        assertTrue(settingsSwitch(0).isChecked());
        assertTrue(settingsSwitch(1).isChecked());
        phone.run("back");

        phone.run("menu");
        // The same menu choice opens ActivityTutorial in the next test, where the tutorial has not
        // been seen; here it goes straight to ActivityRemote.
        phone.run("tap menu_radio_gesture_mode");
        assertTrue(phone.top() instanceof ActivityRemote);
        phone.run("swipe dashboard up");
        // With invert axis on, an upward swipe must reach the TV as key code 20, DPAD_DOWN.
        untilHeardKey(20, "DPAD_DOWN");
        // Cleared so that the next check sees only what the single tap sends.
        heard.clear();
        phone.run("tap dashboard");
        // With double-tap to select on, one tap must not send DPAD_CENTER (23); the 400 ms wait
        // gives any delayed key time to arrive before the negative check.
        phone.run("wait 400");
        assertFalse(heard.contains("key down 23 DPAD_CENTER"));
    }

    @Test
    public void tutorialGoesToItsSecondPageAndCloses() throws Exception {
        connect();
        phone.run("menu");
        phone.run("tap menu_radio_gesture_mode");
        ActivityTutorial tutorial = (ActivityTutorial) phone.top();
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.gestureDemoView);
        // The tutorial opens on its first page, with the first page indicator checked.
        assertTrue(((RadioButton) tutorial.findViewById(R.id.radio_page_1)).isChecked());
        phone.run("wait 300");
        // After 300 ms the first page's animation view must hold a drawable.
        assertTrue(((ImageView) pages.findViewById(R.id.gesture_animation)).getDrawable() != null);
        phone.run("tap Next");
        // Both the pager index (0-based, so 1 is page 2) and the second indicator must change
        // before the test goes on.
        until("page 2", () -> pages.getCurrentItem() == 1
                && ((RadioButton) tutorial.findViewById(R.id.radio_page_2)).isChecked());
        // Done ends the tutorial and returns to the remote screen.
        phone.run("tap Done");
        assertTrue(tutorial.isDestroyed());
        assertTrue(phone.top() instanceof ActivityRemote);

        phone.run("menu");
        phone.run("tap menu_settings");
        phone.run("tap Gesture tutorial");
        phone.run("tap Next");
        until("page 2", () -> ((ViewPager) phone.top().findViewById(R.id.gestureDemoView)).getCurrentItem() == 1);
        // When opened from settings, a tap on the pager's second page closes the tutorial back to
        // settings.
        phone.run("tap gestureDemoView");
        assertTrue(phone.top() instanceof ActivitySettings);
    }

    @Test
    public void tutorialAnimationGoesOnWhenTheScreenComesBack() throws Exception {
        // Built and set up directly, with no phone start or TV, so only the tutorial's own
        // lifecycle is tested.
        ActivityController<ActivityTutorial> tutorial = Robolectric.buildActivity(ActivityTutorial.class).setup();
        phone.run("wait 100");
        // The first fragment's animation object, kept so that the same instance can be read after
        // the restart.
        Object hand = ((ActivityTutorial.GestureGuideFragment) tutorial.get().getSupportFragmentManager()
                .getFragments().get(0)).gestureAnimation;
        // The home key, then back to the tutorial: its pages keep their views.
        tutorial.pause().stop();
        tutorial.restart().resume();
        // mCurrentFrame is read before and after a 300 ms wait; a different value shows the
        // animation still advances after stop and restart.
        int frame = ReflectionHelpers.getField(hand, "mCurrentFrame");
        phone.run("wait 300");
        assertNotEquals(frame, (int) ReflectionHelpers.getField(hand, "mCurrentFrame"));
        // Taken through destroy so that the activity does not outlive the test.
        tutorial.pause().stop().destroy();
    }

    @Test
    public void aboutShowsTheVersionAndLinks() throws Exception {
        connect();
        phone.run("menu");
        phone.run("tap menu_about");
        // The version line is the about_version string followed by " 1.0".
        assertEquals(string(R.string.about_version) + " 1.0", text(R.id.about_version));
        for (int id : new int[] {R.id.about_policy, R.id.about_tos}) {
            TextView text = (TextView) phone.top().findViewById(id);
            // The policy text and the terms text must each carry exactly one link span.
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            assertEquals(1, links.length);
            // Clicking the span must start an ACTION_VIEW intent whose data is the span's URL.
            links[0].onClick(text);
            Intent view = shadowOf(BeamApplication.getInstance()).peekNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[0].getURL(), view.getDataString());
            phone.run("wait 50");
        }
    }

    @Test
    public void notificationWhileAwayControlsTheTvAndLeadsBack() throws Exception {
        // A second TV with its own empty heard list, so that keys meant for the first TV cannot be
        // credited to it.
        StandInTv bedroom = tv("Bedroom", "5678", new CopyOnWriteArrayList<>(), 0);
        phone.start(tv, bedroom);
        // Both TVs must be listed before pairing, so that the choice between them is real.
        until("chooser with both TVs", () -> chooserShows(2));
        // After pairing, back leads to ActivitySetup, yet the keys below still reach the paired
        // TV: the session outlasts back and home.
        pair("Living Room", "1234");
        phone.run("back");
        assertTrue(phone.top() instanceof ActivitySetup);
        NotificationManager notifications = BeamApplication.getContext().getSystemService(NotificationManager.class);
        // No notification while the app is in front; one appears only after home.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        phone.run("home");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        phone.run("notification media_button_next");
        // The notification's next and previous buttons send key codes 87 and 88 to the paired TV.
        untilHeardKey(87, "MEDIA_NEXT");
        phone.run("wait 600");
        phone.run("notification media_button_previous");
        untilHeardKey(88, "MEDIA_PREVIOUS");
        phone.run("notification tap");
        // Tapping the notification body returns to the remote screen and removes the notification.
        assertTrue(phone.top() instanceof ActivityRemote);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void mediaKeysFollowTheTvAndReachIt() throws Exception {
        connect();
        untilMediaInfo();
        // Media keys stay hidden until the TV reports media.
        assertFalse(shown(R.id.media_button_play));
        tv.command("media show");
        // Exactly one media-info socket, the phone's, must receive the "media show" the TV sends.
        assertTrue(heard.contains("media show sent to 1 media-info socket(s)"));
        until("media keys", () -> shown(R.id.media_button_play));
        phone.run("tap media_button_previous");
        untilHeardKey(88, "MEDIA_PREVIOUS");
        phone.run("tap media_button_ff");
        untilHeardKey(90, "MEDIA_FAST_FORWARD");
        tv.command("media play");
        // "media play" from the TV must swap the play key for the pause key.
        until("pause key", () -> shown(R.id.media_button_pause) && !shown(R.id.media_button_play));
        phone.run("tap media_button_pause");
        // The pause key sends 85, MEDIA_PLAY_PAUSE, one toggle code rather than a separate pause.
        untilHeardKey(85, "MEDIA_PLAY_PAUSE");
        tv.command("media hide");
        // After "media hide" the buttons leave the layout altogether: findViewById gives null, not
        // just a hidden view.
        until("no media keys", () -> phone.top().findViewById(R.id.media_button_previous) == null);
    }

    @Test
    public void failedRememberedTvIsForgottenAndThePlayerNumberGoes() throws Exception {
        connect();
        // The player number is 1 while connected and must fall back to 0 once the TV is gone.
        until("player 1", () -> BeamApplication.getInstance().getPlayer() == 1);
        String remembered = SettingsHelper.getLastConnectedDevice();
        tv.stop();
        until("setup screen", () -> phone.top() instanceof ActivitySetup);
        assertEquals(0, BeamApplication.getInstance().getPlayer());

        // The app starts again while the remembered TV is gone; another TV answers discovery.
        SettingsHelper.setLastConnectedDevice(remembered);
        List<String> hallHeard = new CopyOnWriteArrayList<>();
        StandInTv hall = tv("Hall", "4321", hallHeard, 0);
        // The property is set to Hall's discovery port on localhost before the restart, so that
        // Hall is the TV that answers discovery.
        System.setProperty("tv.remote.discovery", "127.0.0.1:" + hall.getDiscoveryPort());
        phone.run("restart");
        until("chooser with the other TV", () -> chooserShows(1));
        // The failed remembered TV is cleared, and Hall is the only entry in the chooser.
        assertNull(SettingsHelper.getLastConnectedDevice());
        assertEquals("Hall", BeamApplication.getInstance().serverListUI.getItem(0).toString());
    }

    @Test
    public void bluetoothTvServiceFoundTwiceIsResolvedOnce() throws Exception {
        phone.start(tv);
        BeamAudioManager manager = BeamAudioManager.getInstance();
        // The service name below ends with this same MAC, so it is the service the manager looks
        // for.
        manager.setForgeMACAddress("00:11:22:33:44:55");
        manager.startDiscovery();
        phone.run("wait 50");
        NsdManager nsd = BeamApplication.getContext().getSystemService(NsdManager.class);
        NsdServiceInfo ours = new NsdServiceInfo();
        ours.setServiceName("razer.forge.00:11:22:33:44:55");
        ours.setServiceType("_http._tcp.");
        // The listener that startDiscovery registered for the _http._tcp. type, found through the
        // NSD shadow.
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0);
        discovery.onServiceFound(ours);
        // Reported again before the first resolve has finished.
        discovery.onServiceFound(ours);
        // Only one resolve may be started, even though the service was reported twice while the
        // first resolve was still open.
        assertEquals(1, shadowOf(nsd).getResolveListeners(ours).size());
    }

    @Test
    public void mediaStateAndSettingsKeepWhatTheyAreGiven() throws Exception {
        phone.start(tv);
        // "show", "play" and "pause" must all count as showing media; the upper-case "HIDE" below
        // must not.
        for (String state : new String[] {"show", "play", "pause"}) {
            MediaInfoHelper.setMediaState(state);
            assertTrue(state, MediaInfoHelper.isShowMedia());
        }
        MediaInfoHelper.setMediaState("HIDE");
        assertFalse(MediaInfoHelper.isShowMedia());

        // Defaults on a fresh start: audio out on, invert axis and double tap off, button
        // navigation, first gesture launch still pending.
        assertTrue(SettingsHelper.isAudioOut());
        assertFalse(SettingsHelper.isInvertAxis());
        assertFalse(SettingsHelper.isDoubleTap());
        assertEquals(SettingsHelper.BUTTON_MODE, SettingsHelper.getNavigationMode());
        assertTrue(SettingsHelper.isFirstGestureLaunch());
        // Each setter must be read back by its getter.
        SettingsHelper.setIsAudioOut(false);
        SettingsHelper.setNavigationMode(SettingsHelper.GESTURE_MODE);
        SettingsHelper.setIsFirstGestureLaunch(false);
        assertFalse(SettingsHelper.isAudioOut());
        assertEquals(SettingsHelper.GESTURE_MODE, SettingsHelper.getNavigationMode());
        assertFalse(SettingsHelper.isFirstGestureLaunch());
    }
}
