/*
 * Checks the top-five scores: name entry, the rank screen and the HighScores record store they
 * share. Name entry is reached by setting the game's state directly and confirming or quitting
 * through the emulator's command dispatch. stored() reloads the five from the record store and
 * retries until all have been read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScoresTest extends Phone {

    /**
     * Setting the state and repainting lets the game's own code show the name box; the wait ends
     * once the TextBox is current.
     */
    void enterName(int level, byte from) throws InterruptedException {
        game.level = level;
        game.returnState = from;
        game.state = GameCanvas2.STATE_NAME_ENTRY;
        game.repaint();
        waitFor(() -> current() instanceof TextBox);
    }

    /**
     * Sends the command through MicroEmulator's display access, as if it were chosen on the name
     * box.
     */
    void choose(Command command) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, game.nameBox);
    }

    /** The top five as the record store holds them (read again if the rank screen closed the store meanwhile). */
    String[] stored() throws InterruptedException {
        waitFor(() -> {
            // Null marks each slot that loadScores has not yet filled from the store.
            Arrays.fill(HighScores.names, null);
            new HighScores().loadScores();
            return !Arrays.asList(HighScores.names).contains(null);
        });
        return HighScores.names;
    }

    @Test
    public void nameEntryRefusesAnEmptyNameSavesAGoodOneAndQuitSavesNothing() throws Exception {
        enterName(5, GameCanvas2.STATE_CONGRATULATIONS);
        // An empty name is refused: the name box stays, and so does the state.
        choose(game.confirmCommand);
        assertSame(game.nameBox, current());
        assertEquals(GameCanvas2.STATE_NAME_ENTRY, game.state);

        game.nameBox.setString("ZED");
        choose(game.confirmCommand);
        assertEquals(GameCanvas2.STATE_RANK, game.state);
        waitFor(() -> current() == game);
        // A score equal to a stored one ranks above it: ZED's 5 goes ahead of BBB's 5, and the
        // entries below shift down one place.
        assertArrayEquals(new String[]{"AAA", "ZED", "BBB", "CCC", "DDD"}, stored());
        assertArrayEquals(new int[]{6, 5, 5, 4, 3}, HighScores.scores);

        enterName(7, GameCanvas2.STATE_OUT_OF_LIVES);
        game.nameBox.setString("QQQ");
        // Quit leaves QQQ's 7 unsaved but still shows the rank screen and resets the level to 1.
        choose(game.quitCommand);
        assertEquals(GameCanvas2.STATE_RANK, game.state);
        assertEquals(1, game.level);
        assertArrayEquals(new String[]{"AAA", "ZED", "BBB", "CCC", "DDD"}, stored());
    }

    @Test
    public void rankShowsTheTopFiveFromTheRecordStore() throws Exception {
        new HighScores().addScore(9, "JOE");
        // The copy in memory is spoiled, so the rank screen's names must come from the store.
        HighScores.names[0] = "?";
        // Item 3 of the main menu opens the rank screen.
        press(-2, -2, -2, -6);
        assertEquals(GameCanvas2.STATE_RANK, game.state);
        waitFor(() -> "JOE".equals(HighScores.names[0]));
        assertArrayEquals(new String[]{"JOE", "AAA", "BBB", "CCC", "DDD"}, HighScores.names);
        assertArrayEquals(new int[]{9, 6, 5, 4, 3}, HighScores.scores);
        press(-7);
        assertEquals(GameCanvas2.STATE_MENU, game.state);
    }

    @Test
    public void topFiveStaysOrderedOnATieAndIgnoresAScoreBelowTheFifth() throws Exception {
        HighScores scores = new HighScores();
        scores.addScore(4, "TIE");
        // 1 is below the fifth score, so it changes nothing.
        scores.addScore(1, "LOW");
        assertArrayEquals(new String[]{"AAA", "BBB", "TIE", "CCC", "DDD"}, stored());
        assertArrayEquals(new int[]{6, 5, 4, 4, 3}, HighScores.scores);
    }

    @Test
    public void aRecordThatCannotBeReadLeavesTheOthersAsStored() throws Exception {
        HighScores scores = new HighScores();
        scores.addScore(9, "JOE");
        RecordStore store = RecordStore.openRecordStore("Score", false);
        // Record 2 is emptied so that it can no longer be read as an int and a UTF string.
        store.setRecord(2, new byte[0], 0, 0);
        store.closeRecordStore();
        // The next save leaves record 3 as it stood after JOE's save: 5 and then BBB.
        scores.addScore(8, "KIM");
        store = RecordStore.openRecordStore("Score", false);
        DataInputStream third = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        assertEquals(5, third.readInt());
        assertEquals("BBB", third.readUTF());
        store.closeRecordStore();
    }
}
