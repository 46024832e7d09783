/*
 * Fails the media check, found with MediaPromptTest.mediaCheck, in two ways and expects the
 * question screen to finish. The @Before hook gives every media source a length of 1000 ms and no
 * preparation delay.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J11: the media check before audio and video questions; passing it is in MediaPromptTest. */
@RunWith(RobolectricTestRunner.class)
public class MediaCheckTest extends ServerTest {
    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void fourWrongNumbersEndTheQuestion() throws Exception {
        Activity screen = Questions.open("64a000000000000000000109");
        AudioTestDialog check = MediaPromptTest.mediaCheck();
        for (int attempt = 1; attempt <= 4; attempt++) {
            assertFalse(screen.isFinishing());
            check.findViewById(R.id.audiotest_play_button).performClick();
            // (answerIndex + 1) % 5 picks the button after the right one, wrapping from the fifth
            // back to the first, so every attempt is wrong. The screen must still be open before
            // each of the four attempts.
            check.findViewById(MediaPromptTest.CHOICES[(check.answerIndex + 1) % 5]).performClick();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingTheCheckEndsTheQuestion() throws Exception {
        Activity screen = Questions.open("64a00000000000000000010a");
        MediaPromptTest.mediaCheck().findViewById(R.id.audiotest_close_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
