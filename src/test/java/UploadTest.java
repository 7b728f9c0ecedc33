/*
 * Checks Md5 against two standard digests, then the upload started from main-menu entry 8. The
 * message it sends holds the name, the score and the MD5 of those two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UploadTest
{
    @Test
    public void md5GivesTheStandardDigest()
    {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5().md5Hex("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5().md5Hex(""));
        // A character above 0xFF gives its low 8 bits, as "-" (0x2d) does.
        assertEquals(new Md5().md5Hex("-a"), new Md5().md5Hex("\u4e2da"));
    }

    @Test
    public void uploadSendsTheGradeWithItsDigestAndRefusesASecondPendingRequest() throws Exception
    {
        GameState game = Phone.start();
        HighScores.tempName = "ann";
        HighScores.tempScore = 240;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The SMS stub prints each sent message to System.out, so capturing it as UTF-8 shows what
        // was sent.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            game.menuCursor = 8;
            synchronized (game.sms) {
                // The sender's worker waits for this monitor, so the first request stays pending.
                Phone.press(game, GameState.KEY_NUM5);
                assertEquals(1, game.uploadState);
                // A second confirm while the first request still waits gives uploadState 4 instead
                // of a second request.
                Phone.press(game, GameState.KEY_NUM5);
                assertEquals(4, game.uploadState);
            }
            // Leaving the monitor lets the worker send; the poll waits up to two seconds for
            // uploadState 2.
            for (int i = 0; i < 40 && game.uploadState != 2; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals(2, game.uploadState);
        String text = "ann 240";
        String sent = "SMS to sms://10000000000:5000: " + text + " " + new Md5().md5Hex(text);
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains(sent));
    }
}
