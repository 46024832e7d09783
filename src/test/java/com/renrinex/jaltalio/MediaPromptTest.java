/*
 * Opens questions with image, audio and video prompts and checks when their submit button becomes
 * enabled. Media lengths come from ShadowMediaPlayer's info provider, set to 3000 ms in @Before
 * and changed by some tests. play moves the main looper on in 100 ms steps with short real sleeps,
 * so players on other threads make progress. mediaCheck finds the AudioTestDialog among the shown
 * dialogs, and passMediaCheck plays its sound and taps the button at answerIndex, which must close
 * the dialog. Each answer is then checked on the server through Questions.choiceIds.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J9: questions with an image, audio or video prompt hold their submit until the media allows it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPromptTest extends ServerTest {
    /** The media check's number buttons, 1 to 5. */
    static final int[] CHOICES = {R.id.audiotest_choice_1, R.id.audiotest_choice_2, R.id.audiotest_choice_3,
        R.id.audiotest_choice_4, R.id.audiotest_choice_5};

    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void imagePromptUnlocksWhenTheImageHasLoaded() throws Exception {
        Activity home = Questions.home();
        Questions.item(home, "64a000000000000000000108");
        View submit;
        synchronized (api.server()) {   // the server answers nothing, the image included, until this block ends
            submit = Questions.open(home, "64a000000000000000000108").findViewById(R.id.next_btn);
            assertFalse(submit.isEnabled());
        }
        // Once the block lets the server answer, the image loads and the button becomes enabled.
        Await.until(submit::isEnabled);
        Activity screen = (Activity) submit.getContext();
        Questions.choose(screen, "Modern");
        Questions.submit(screen);
        assertEquals("[1]", Questions.choiceIds(api, "64a000000000000000000108"));
    }

    @Test
    public void imagePromptThatFailsToLoadStillUnlocks() throws Exception {
        Activity home = Questions.home();
        // Changing the image URL on the home's item before opening makes the screen load an image
        // that cannot be found.
        Questions.item(home, "64a000000000000000000108").getPrimaryQuestion().setImageUrl("https://api.example/media/gone.jpg");
        Await.until(Questions.open(home, "64a000000000000000000108").findViewById(R.id.next_btn)::isEnabled);
    }

    @Test
    public void audioPromptUnlocksWhenTheClipHasPlayed() throws Exception {
        // A preparation delay of 1000 ms makes loading slow; the check that opening took under
        // 1000 ms of uptime shows the screen did not wait for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 1000));
        Activity home = Questions.home();
        long opening = SystemClock.uptimeMillis();
        Activity screen = Questions.open(home, "64a000000000000000000109");
        assertTrue("the screen waited for the clip to load", SystemClock.uptimeMillis() - opening < 1000);
        passMediaCheck();
        View submit = screen.findViewById(R.id.next_btn);
        View toggle = screen.findViewById(R.id.play_toggle_button);
        assertFalse(submit.isEnabled());
        // The play toggle becomes enabled once the clip is prepared; after the tap, submit becomes
        // enabled when the 3000 ms clip has played.
        play(toggle::isEnabled);
        toggle.performClick();
        play(submit::isEnabled);
        Questions.choose(screen, "Calm");
        Questions.submit(screen);
        assertEquals("[2]", Questions.choiceIds(api, "64a000000000000000000109"));
    }

    @Test
    public void audioPromptThatCannotLoadLetsTheMemberAnswer() throws Exception {
        // Registering an IOException for the clip's URL makes loading fail. Submit still becomes
        // enabled, while the play toggle stays disabled.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://api.example/media/jingle.wav"), new IOException("unreachable"));
        Activity screen = Questions.open("64a000000000000000000109");
        passMediaCheck();
        Await.until(screen.findViewById(R.id.next_btn)::isEnabled);
        assertFalse(screen.findViewById(R.id.play_toggle_button).isEnabled());
    }

    @Test
    public void videoPromptUnlocksWhenTheVideoHasEnded() throws Exception {
        Activity screen = Questions.open("64a00000000000000000010a");
        passMediaCheck();
        View submit = screen.findViewById(R.id.next_btn);
        PlayerView video = screen.findViewById(R.id.video_player);
        // Waits for the player to be ready before pressing play; submit stays disabled until
        // playback reaches STATE_ENDED.
        play(() -> video.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertFalse(submit.isEnabled());
        video.findViewById(R.id.exo_play).performClick();
        play(submit::isEnabled);
        assertEquals(Player.STATE_ENDED, video.getPlayer().getPlaybackState());
        Questions.choose(screen, "No");
        Questions.submit(screen);
        assertEquals("[3]", Questions.choiceIds(api, "64a00000000000000000010a"));
    }

    /** Lets the media play (the clock runs on) until done holds; the player loads on its own threads. */
    private static void play(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds, which is 30 seconds of looper time. It returns without failing
        // if done never holds, so the caller's next assertion reports the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The media check dialog the screen showed. */
    static AudioTestDialog mediaCheck() {
        // findFirst().get() throws NoSuchElementException if no AudioTestDialog was shown.
        return (AudioTestDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AudioTestDialog)
                .findFirst().get();
    }

    /** Passes the media check that comes before audio and video prompts: plays the sound, taps its number. */
    static void passMediaCheck() {
        AudioTestDialog check = mediaCheck();
        check.findViewById(R.id.audiotest_play_button).performClick();
        // answerIndex is the index of the right button in CHOICES.
        check.findViewById(CHOICES[check.answerIndex]).performClick();
        assertFalse(check.isShowing());
    }
}
