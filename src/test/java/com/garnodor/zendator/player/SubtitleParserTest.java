/*
 * Checks how SubtitleParser reads SMI text: which P lines become cues, where each cue ends, how a
 * class that appears again replaces its earlier run, and how showing and seeking pick a cue by
 * time. load writes the SMI string to a file in the activity's files directory and loads it under
 * content id 1001, failing the test if loading fails. Each test then reads the per-class cue lists
 * from getTrimmedFullSubtitle. setUp initialises SemPlayer with an account before any parsing. The
 * last test writes a file with a protected header that points at a local licence server. It checks
 * that loading fails and that the server was asked for the header's content id.
 */
package com.garnodor.zendator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garnodor.zendator.player.SubtitleParser.SmiSubtitle;
import com.garnodor.zendator.player.SubtitleParser.SubtitleShowType;
import com.privofen.ncg.server.NcgLicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import zendator.com.zendator.SemPlayer;

/** The SMI rules SubtitleParser reads by (read through the DRM agent's local web server). */
@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SemPlayer.init(activity, "learner@example.com", "secret", "learner@example.com");
    }

    private SubtitleParser load(String smi) throws Exception {
        File file = new File(activity.getFilesDir(), "rules.smi");
        Files.write(file.toPath(), smi.getBytes(StandardCharsets.UTF_8));
        SubtitleParser parser = new SubtitleParser(activity);
        // Fails at once if the file does not load, so later assertions never run against an empty
        // parser.
        assertTrue(parser.loadSubtitle(activity, file.getPath(), "1001"));
        return parser;
    }

    private static String line(SmiSubtitle cue) {
        // Formats a cue as start-end text, for example "1000-3000 First linegoes on".
        return cue.start + "-" + cue.end + " " + cue.subtitle;
    }

    @Test
    public void cuesEndAtTheNextSyncAndBlankCuesStayOutOfTheScript() throws Exception {
        // The English and Korean runs use the same sync times. The &nbsp; cue at 3000 fills the
        // gap between the first and second lines.
        SubtitleParser parser = load("<SAMI><BODY>\n"
                + "<P Class=en-us>before any sync</P>\n"
                + "<SYNC Start=1000>\n<P Class=en-us>First line\ngoes on</P>\n"
                + "<SYNC Start=3000>\n<P Class=en-us>&nbsp;</P>\n"
                + "<SYNC Start=4000>\n<P Class=en-us>Second</P>\n"
                + "<SYNC Start=1000>\n<P Class=ko>첫째</P>\n"
                + "<SYNC Start=3000>\n<P Class=ko>&nbsp;</P>\n"
                + "<SYNC Start=4000>\n<P Class=ko>둘째</P>\n"
                + "</BODY></SAMI>\n");
        LinkedList<SmiSubtitle> english = parser.getTrimmedFullSubtitle().get("en-us");
        // a P line before the first SYNC is dropped, a P line without </P> takes the next lines
        // without a separator, a cue followed by an earlier SYNC lasts 5 s, so does the file's last
        assertEquals("1000-3000 First linegoes on", line(english.get(0)));
        // Second is followed by the Korean SYNC at 1000, which is earlier than its own start, so
        // it takes the 5 s default: 4000 + 5000 = 9000.
        assertEquals("4000-9000 Second", line(english.get(1)));
        // The blank cue is left out of the trimmed list, so two English cues remain.
        assertEquals(2, english.size());
        // The Korean cue at 4000 is the last in the file and gets the same 9000 end.
        assertEquals("4000-9000 둘째", line(parser.getTrimmedFullSubtitle().get("ko").get(1)));

        TextView view = new TextView(activity);
        // an end is inclusive: at 3000 the first line still shows
        assertEquals(0, parser.showSubtitle(view, SubtitleShowType.ENGLISH_ONLY, 3000));
        assertEquals("First linegoes on", view.getText().toString());
        // between lines the blank cue shows and no script line is current
        assertEquals(-1, parser.showSubtitle(view, SubtitleShowType.BOTH_TOGETER, 3500));
        // At 3500 no cue is showing, yet the nearest position is index 1, the cue that starts at
        // 4000.
        assertEquals(1, parser.getNearestSubtitlePosition(SubtitleShowType.ENGLISH_ONLY, 3500));
        // previous and next line
        assertEquals(4000, parser.getSubtitleSeekPosition(3500, true));
        assertEquals(1000, parser.getSubtitleSeekPosition(3500, false));
        // Past the last cue's end at 9000 there is no next line, so the result is -1.
        assertEquals(-1, parser.getSubtitleSeekPosition(9500, true));
    }

    @Test
    public void aClassSeenAgainReplacesItsEarlierRun() throws Exception {
        // English one at 1000 is followed by Korean at the same time, then English appears again
        // at 2000.
        SubtitleParser parser = load("<SYNC Start=1000>\n<P Class=en-us>one</P>\n"
                + "<SYNC Start=1000>\n<P Class=ko>하나</P>\n"
                + "<SYNC Start=2000>\n<P Class=en-us>two</P>\n");
        LinkedList<SmiSubtitle> english = parser.getTrimmedFullSubtitle().get("en-us");
        // en-us appearing again after the ko block starts a new English run that replaces the
        // earlier one, so only "two" remains.
        assertEquals(1, english.size());
        // "two" has no later SYNC, so it ends at 2000 + 5000 = 7000.
        assertEquals("2000-7000 two", line(english.get(0)));
        // the Korean run ended where the next SYNC started
        assertEquals("1000-2000 하나", line(parser.getTrimmedFullSubtitle().get("ko").get(0)));
    }

    @Test
    public void aSyncTagFollowedBySpacesKeepsItsStart() throws Exception {
        // Spaces after each SYNC tag must not stop its start time from being read.
        SubtitleParser parser = load("<SYNC Start=1000> \n<P Class=en-us>one</P>\n"
                + "<SYNC Start=2000>  \n<P Class=en-us>two</P>\n");
        LinkedList<SmiSubtitle> english = parser.getTrimmedFullSubtitle().get("en-us");
        // "one" ends where the next SYNC starts, 2000; "two" is last and ends at 7000.
        assertEquals("1000-2000 one", line(english.get(0)));
        assertEquals("2000-7000 two", line(english.get(1)));
    }

    @Test
    public void aProtectedSubtitleWithoutLicenceIsNotLoaded() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl then carries.
        NcgLicenceServer server = new NcgLicenceServer(0).start();
        try {
            File file = new File(activity.getFilesDir(), "protected.smi");
            // ISO-8859-1 writes each character of the header and body as one byte.
            Files.write(file.toPath(), ("NCGFILE_HEADER<header><cid>CID-S</cid><sid>ABC</sid><url>" + server.baseUrl()
                    + "/licence</url><encryption binding=\"\"/></header><SYNC Start=1000>\n<P Class=en-us>one</P>\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            SubtitleParser parser = new SubtitleParser(activity);
            assertFalse(parser.loadSubtitle(activity, file.getPath(), "1001"));
            assertFalse(parser.isSubtitleLoaded());
            // The request to the licence server carried the content id from the file's header.
            assertTrue(server.requests().toString().contains("cid=CID-S"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
