/*
 * Keeps a five-entry high-score list per table, persists it as one record, and shows it through
 * menu objects. The constructor sizes the score arrays from the MIDlet's table list and loads the
 * stored record. `insertScore` ranks a new score and saves it. `updateState` picks the starting
 * menu. Then `handleInput` is polled each frame: it builds the menus lazily, switches between
 * table selection and the score list, and reports when Back leaves the screen. All of this state
 * lives in static fields, so every instance shares one set of scores and menu-selection values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class HighscoreScreen {

    private static final int STATE_TABLE_COUNT = 0;
    private static final int STATE_SORT_COL_COUNT = 1;
    private static final int STATE_SELECTED_TABLE_INDEX = 2;
    private static final int STATE_SELECTED_MENU = 3;
    private static final int STATE_NEW_HIGHSCORE_RANK = 4;
    private static final int STATE_SIZE = 5;
    /**
     * One row more than the five shown or saved: the insertion shift in insertScore pushes the
     * displaced last entry into this sixth slot.
     */
    private static final int MAX_HIGHSCORE_ROWS = 6;
    private static final int MENU_TABLE_SELECT = 0;
    private static final int MENU_HIGHSCORES = 1;
    private static final int MAX_MENUS = 2;
    private static final int SHOW_MENU_TABLE_SELECT = 0;
    private static final int SHOW_MENU_HIGHSCORES = 1;
    /**
     * Back target that means "leave this screen" rather than an index into menus.
     */
    private static final int MENU_RETURN_TO_PARENT = -7;
    private static final int MOP_HIGHSCORE_MAX = 5;
    private static final String RS_HIGHSCORE = "hs";
    /**
     * Indexed by the STATE_ constants; the static helpers formatEntry, saveScores and loadScores
     * read it.
     */
    private static int[] state;
    private static String[][] tables;
    private static int[][][] scores;
    private boolean suppressBack;
    private Drawing currentMenu;
    private Drawing menus[];
    private int backTargets[];

    public HighscoreScreen() {
        state = new int[STATE_SIZE];
        String[][] highscoreTables = DChocMIDlet.getInstance().getHighscoreTables();
        state[STATE_TABLE_COUNT] = highscoreTables.length;
        state[STATE_SORT_COL_COUNT] = 1;
        // Allocate before loadScores, which fills these arrays in place; rows left unread stay
        // zero.
        scores = new int[state[STATE_TABLE_COUNT]][MAX_HIGHSCORE_ROWS][state[STATE_SORT_COL_COUNT]];
        loadScores();
    }

    /**
     * Returns the 1-based rank from 1 to 5, or -1 when the score does not beat the current fifth
     * entry. Ties with the fifth entry are rejected because the test is strict.
     */
    public final int insertScore(int highscoreIndex, int[] score, String name) {
        state[STATE_SELECTED_TABLE_INDEX] = highscoreIndex;
        int rank = MAX_HIGHSCORE_ROWS;
        int entry[] = new int[1];
        for (int i = 0; i < score.length; i++) {
            entry[i] = score[i];
        }
        // For example, with rows 50,40,30,20,10 and a new score of 35, rows 4, 3 and 2 shift down
        // and rank drops from 6 to 3. The loop then stops at 40 and stores 35 in row 2, which is
        // rank 3.
        if (entry[0] > scores[highscoreIndex][MOP_HIGHSCORE_MAX - 1][0]) {
            // shift lower entries down until the new score's slot is found
            int i = MOP_HIGHSCORE_MAX - 1;
            while (i >= 0) {
                if (entry[0] > scores[highscoreIndex][i][0]) {
                    // This copies the row reference, not its values; row i is then overwritten or
                    // left for the next comparison, so no two of the first five rows share an
                    // array.
                    scores[highscoreIndex][i + 1] = scores[highscoreIndex][i];
                    rank--;
                    // A score above every entry reaches row 0 here, with rank decremented six
                    // times to 1.
                    if (i == 0) {
                        scores[highscoreIndex][i] = entry;
                        break;
                    }
                }
                if (entry[0] <= scores[highscoreIndex][i][0]) {
                    scores[highscoreIndex][i + 1] = entry;
                    break;
                }
                i--;
            }
            saveScores();
        } else {
            rank = -1;
        }
        state[STATE_NEW_HIGHSCORE_RANK] = rank;
        return state[STATE_NEW_HIGHSCORE_RANK];
    }

    /**
     * Each call chooses table selection when there is more than one table, or goes straight to the
     * score list when there is exactly one.
     */
    public final boolean updateState(int delta) {
        suppressBack = false;
        if ((state[STATE_TABLE_COUNT] != 1) && !suppressBack) {
            state[STATE_SELECTED_MENU] = MENU_TABLE_SELECT;
        } else {
            state[STATE_SELECTED_MENU] = MENU_HIGHSCORES;
        }
        return true;
    }

    public final int handleInput(int delta) {
        boolean backToParent = false;
        int event[];
        // menus is null on the first call and again after Back leaves the screen, so the menus are
        // rebuilt from the current tables on each entry.
        if (menus == null) {
            tables = DChocMIDlet.getInstance().getHighscoreTables();
            menus = new Drawing[MAX_MENUS];
            backTargets = new int[MAX_MENUS];
            if (state[STATE_TABLE_COUNT] != 1) {
                menus[MENU_TABLE_SELECT] = DChocMIDlet.getInstance().getNewMenuObject();
                backTargets[MENU_TABLE_SELECT] = MENU_RETURN_TO_PARENT;
                menus[MENU_TABLE_SELECT].setLayout(0, state[STATE_TABLE_COUNT], 0);
                menus[MENU_TABLE_SELECT].addTitle(GameScreen.getString(-2), null, 0);
                for (int i = 0; i < state[STATE_TABLE_COUNT]; i++) {
                    // The item id is the table index, which comes back as event[1] when the item
                    // is selected.
                    menus[MENU_TABLE_SELECT].addTextItem(i, 0, tables[i][0], i);
                }
                menus[MENU_TABLE_SELECT].setSoftKey(0, SHOW_MENU_TABLE_SELECT);
                menus[MENU_TABLE_SELECT].setSoftKey(5, 1);
                menus[MENU_TABLE_SELECT].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
            menus[MENU_HIGHSCORES] = DChocMIDlet.getInstance().getNewMenuObject();
            menus[MENU_HIGHSCORES].setLayout(SHOW_MENU_HIGHSCORES, 1, 0);
            menus[MENU_HIGHSCORES].setSoftKey(5, 1);
        }
        // currentMenu starts null, so the first call always takes this branch and shows a menu.
        if (currentMenu != menus[state[STATE_SELECTED_MENU]]) {
            currentMenu = menus[state[STATE_SELECTED_MENU]];
            if (state[STATE_SELECTED_MENU] == MENU_HIGHSCORES) {
                // With a single table there is no selection menu to return to, so Back leaves the
                // screen directly.
                if (suppressBack || (state[STATE_TABLE_COUNT] <= 1)) {
                    backTargets[MENU_HIGHSCORES] = MENU_RETURN_TO_PARENT;
                } else {
                    backTargets[MENU_HIGHSCORES] = MENU_TABLE_SELECT;
                }
                currentMenu.addTitle(tables[state[STATE_SELECTED_TABLE_INDEX]][0], null, 0);
                String label = "";
                for (int i = 1; i <= MOP_HIGHSCORE_MAX; i++) {
                    label += formatEntry(state[STATE_SELECTED_TABLE_INDEX], i);
                    if (i < MOP_HIGHSCORE_MAX) {
                        // This "\\n" is a two-character backslash-n sequence, not a newline
                        // character.
                        label += "\\n";
                    }
                }
                currentMenu.addTextItem(0, 1, label, -1);
                currentMenu.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
            currentMenu.show();
        } else {
            if ((event = currentMenu.poll(delta)) != null) {
                if (event[0] == 0) {
                    if (event[1] == 5) {
                        // Soft key 5 is the Back key registered on both menus; backTargets maps
                        // the current menu to its destination.
                        state[STATE_SELECTED_MENU] = backTargets[state[STATE_SELECTED_MENU]];
                        if (state[STATE_SELECTED_MENU] == MENU_RETURN_TO_PARENT) {
                            backToParent = true;
                            currentMenu = null;
                            menus = null;
                        }
                    }
                } else if (event[0] == 1 && state[STATE_SELECTED_MENU] == MENU_TABLE_SELECT) {
                    state[STATE_SELECTED_TABLE_INDEX] = event[1];
                    state[STATE_SELECTED_MENU] = MENU_HIGHSCORES;
                }
            }
        }
        return backToParent ? 1 : 0;
    }

    public final void paint(Graphics g) {
        if (currentMenu != null) {
            currentMenu.draw(g, 0, 0);
        }
    }

    public final void handleKey(int keyCode, int event) {
        if (currentMenu != null) {
            currentMenu.onKey(keyCode, event);
        }
    }

    public final void onPointerPressed(int tx, int ty) {
        if (currentMenu != null) {
            currentMenu.onPointer(tx, ty, 0);
        }
    }

    public final void onPointerDragged(int tx, int ty, int action) {
        if (currentMenu != null) {
            currentMenu.onPointer(tx, ty, action);
        }
    }

    /**
     * For rank 1 with one sort column, this yields "1. " plus the formatted score plus a trailing
     * space. The score is looked up in the selected table, while tableIndex is only passed to the
     * formatter.
     */
    private static String formatEntry(int tableIndex, int rank) {
        String result = rank + ". ";
        for (int i = 0; i < state[STATE_SORT_COL_COUNT]; i++) {
            result += DChocMIDlet.getInstance().getFormattedScore(tableIndex, 0, scores[state[STATE_SELECTED_TABLE_INDEX]][rank - 1][0]);
            if (rank != 0) {
                result += " ";
            }
        }
        return result;
    }

    private static void saveScores() {
        try {
            ByteArrayOutputStream boutp;
            DataOutputStream doutp;
            boutp = new ByteArrayOutputStream();
            doutp = new DataOutputStream(boutp);
            // Only the five shown rows per table are written, as tables × 5 × sort columns
            // big-endian ints; loadScores must read them in the same order.
            for (int i = 0; i < state[STATE_TABLE_COUNT]; i++) {
                for (int j = 0; j < MOP_HIGHSCORE_MAX; j++) {
                    for (int k = 0; k < state[STATE_SORT_COL_COUNT]; k++) {
                        doutp.writeInt(scores[i][j][k]);
                    }
                }
            }
            GameScreen.writeRecordStore(RS_HIGHSCORE, boutp.toByteArray());
            doutp.close();
            boutp.close();
        } catch (Exception e) {
        }
    }

    private static void loadScores() {
        try {
            ByteArrayInputStream binp;
            DataInputStream dinp;
            byte[] record = GameScreen.readRecordStore(RS_HIGHSCORE);
            // When no record is stored, every score stays zero, so any positive score qualifies
            // for insertion.
            if (record == null) {
                return;
            }
            binp = new ByteArrayInputStream(record);
            dinp = new DataInputStream(binp);
            for (int i = 0; i < state[STATE_TABLE_COUNT]; i++) {
                for (int j = 0; j < MOP_HIGHSCORE_MAX; j++) {
                    for (int k = 0; k < state[STATE_SORT_COL_COUNT]; k++) {
                        scores[i][j][k] = dinp.readInt();
                    }
                }
            }
            dinp.close();
            binp.close();
        } catch (Exception e) {
        }
    }
}
