/*
 * Tracks fifteen numbered stages, each held as one packed int in bitTable, and draws the panels,
 * list and popup that show them. init must run before any other static method, because every table
 * read and write walks bitTable and clearFlags and counters start out null. Events reach the table
 * in three ways. advance moves a stage between states and opens follow-on stages. The counting
 * runTask bumps per-stage counters and writes state 3 once a goal is met, and tick does the same
 * for two stages gated on a player stat. The rule-checking runTask matches triggerRules rows
 * against current states, and the static stage field records the stage last touched for the
 * drawing methods to read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageDialog {
    /**
     * Owning screen; supplies the animated frame, animDone, resetAnimState and the town view whose
     * stage list drawPanel rebuilds.
     */
    private GameScreen host;

    // Each entry packs the stage id (bits 24-31), its state (16-23), a flag (8-15) and a counter (0-7).
    public static int[] bitTable = null;
    /**
     * Each value packs a stage id in bits 8-15 and a stage state in bits 0-7, as runTask
     * reads them. For example, 513 = 0x201 is stage 2 in state 1, and 3331 = 0xD03 is stage 13 in
     * state 3. The number of rows sets the length of clearFlags.
     */
    public static int[][] triggerRules = {{1, 3, 513, 515, 2307, 2561, 2563}, {2, 258, 3329, 3331}, {2, 3585, 3587}, {2, 2817, 2819}, {2, 257, 259, 1537, 1539}, {2, 769, 771, 1793, 1795}, {2, 1283, 3073, 3075}};
    /**
     * Set together with stageComplete whenever a stage reaches state 3, and by the event-2
     * completions of stages 0 and 1; drawPanel clears it when it has nothing left to show.
     */
    public static boolean stageDone = false;
    /**
     * Raised with stageDone, and alone by stage 5's event 3; while set, drawPanel shows the
     * completion heading.
     */
    public static boolean stageComplete = false;
    /**
     * Stage last touched: set by showStage, by advance when it returns true, by every call of the
     * counting runTask and by tick. drawDetail and drawPanel both read it.
     */
    public static int stage = 0;
    /**
     * Three strings per stage starting at id*3: title, then body (id*3+1, loaded by showStage),
     * then label (id*3+2, returned by getLabel). A label of a single space means the stage has
     * none.
     */
    public static String[] stageTexts = null;
    /**
     * One byte per triggerRules row: -1 means unmarked, 1 means an event-1 or event-2 call of
     * advance for stage 0 used that row.
     */
    public static byte[] clearFlags = null;
    /**
     * Stage 7's two counts, which do not fit the single counter byte: slot 0 counts code 11 toward
     * 20, slot 1 counts code 18 toward 10.
     */
    public static byte[] counters = null;
    public static String[] strings = null;
    /**
     * Set by tick when it completes stage 6 or 10 so the check does not fire again; cleared by
     * advance on event 3 of stage 6 or 10.
     */
    private boolean locked = false;
    /**
     * The popup slides in from the right: the counting runTask fills these fields, then render
     * moves popupX left by popupStep until popupTargetX while counting popupTimer.
     */
    public String popupText;
    public int popupX;
    public int popupY;
    public int popupTimer;
    public int popupStep;
    public int popupTargetX;
    /**
     * Static, unlike the other popup fields, which belong to the instance; render draws only while
     * it is true.
     */
    public static boolean popupActive = false;

    public StageDialog(GameScreen screen) {
        this.host = screen;
    }

    /**
     * Builds one entry per stage id 0-14, with each id equal to its index. Only entry 0 starts
     * with a nonzero state (1). The flag byte is 1 or 2 for some stages and 0 for others. Also
     * unmarks every clearFlags row and zeroes both stage-7 counters.
     */
    public static void init() {
        bitTable = new int[15];
        bitTable[0] = 0x10000;
        bitTable[1] = 0x1000000;
        bitTable[2] = 0x2000100;
        bitTable[3] = 0x3000000;
        bitTable[4] = 0x4000200;
        bitTable[5] = 0x5000000;
        bitTable[6] = 0x6000100;
        bitTable[7] = 0x7000200;
        bitTable[8] = 0x8000200;
        bitTable[9] = 0x9000000;
        bitTable[10] = 0xa000200;
        bitTable[11] = 0xb000100;
        bitTable[12] = 0xc000100;
        bitTable[13] = 0xd000000;
        bitTable[14] = 0xe000100;

        // Sized from triggerRules, so the seven rows give seven flags; the rule-checking runTask
        // indexes it by row.
        clearFlags = new byte[triggerRules.length];
        for (int i = 0; i < clearFlags.length; i++) {
            clearFlags[i] = (byte) -1;
        }
        counters = new byte[2];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = (byte) 0;
        }
    }

    /**
     * Zeroes and drops the table; any later read, write or collectValidIndices call throws
     * NullPointerException until init runs again. clearFlags and counters are kept.
     */
    public static void release() {
        for (int i = 0; i < bitTable.length; i++) {
            bitTable[i] = 0;
        }
        bitTable = null;
    }

    /**
     * Draws the detail box for the current stage. It shows the title at the given y and the body
     * lines that showStage loaded into textRenderer. A two-line strip near y 255 holds the heading
     * and label. While the stage is not finished, stages 2, 7, 11, 12 and 14 also show their
     * progress count below it.
     */
    public final void drawDetail(int x, int y, Graphics graphics) {
        graphics.setColor(0);
        // Clip and fill use the same fixed rectangle, so the box itself does not move with the
        // arguments.
        graphics.setClip(47, 65, 145, 190);
        graphics.fillRoundRect(47, 65, 145, 190, 30, 30);
        graphics.setColor(16777215);
        GameScreen.textRenderer.drawOutlinedString(graphics, stageTexts[stage * 3], 16777215, 0, 120, y, Graphics.TOP | Graphics.HCENTER, true);
        GameScreen.textRenderer.drawLines(graphics, 2, -1, 0);
        GameScreen.textRenderer.drawScrollArrows(172, 255 - GameScreen.textRenderer.getLineAdvance() - 10);
        // Limits drawing to a strip two line advances tall whose top sits one advance above the
        // label line, which holds the heading and label drawn next.
        graphics.setClip(0, (255 - TextPager.lineHeight) - GameScreen.textRenderer.getLineAdvance(), 240, GameScreen.textRenderer.getLineAdvance() * 2);
        graphics.setColor(16777215);
        // strings[3] heads the label only when the stage has one; " " is the no-label marker.
        if (!getLabel(stage).equals(" ")) {
            graphics.drawString(strings[3], (240 - GameScreen.textRenderer.measureWidth(strings[3])) >> 1, (255 - TextPager.lineHeight) - GameScreen.textRenderer.getLineAdvance(), 0);
        }
        graphics.drawString(getLabel(stage), (240 - GameScreen.textRenderer.measureWidth(getLabel(stage))) >> 1, 255 - TextPager.lineHeight, 0);
        // A state of 255 reads back as -1 and means finished; every other state, including 0,
        // shows the count line.
        if (readTableByte(stage, (byte) 16) != -1) {
            String str = null;
            switch (stage) {
                case 2:
                    // Stage 2 counts in the table's counter byte, giving for example strings[9]
                    // followed by " X 7".
                    str = new StringBuffer().append(strings[9]).append(" X ").append((int) readTableByte(stage, (byte) 0)).toString();
                    GameScreen.textRenderer.drawOutlinedString(graphics, str, 16777215, 0, (240 - GameScreen.textRenderer.measureWidth(str)) >> 1, 255 + (TextPager.lineHeight >> 1), 0, true);
                    break;
                case 7:
                    // Stage 7 has two goals kept in counters, so it draws two lines, the second
                    // one line height plus 10 lower.
                    str = new StringBuffer().append(strings[10]).append(" X ").append((int) counters[0]).toString();
                    String str2 = new StringBuffer().append(strings[12]).append(" X ").append((int) counters[1]).toString();
                    GameScreen.textRenderer.drawOutlinedString(graphics, str, 16777215, 0, (240 - GameScreen.textRenderer.measureWidth(str)) >> 1, 260, 0, true);
                    GameScreen.textRenderer.drawOutlinedString(graphics, str2, 16777215, 0, (240 - GameScreen.textRenderer.measureWidth(str2)) >> 1, 255 + TextPager.lineHeight + 10, 0, true);
                    break;
                case 11:
                    str = new StringBuffer().append(strings[12]).append(" X ").append((int) readTableByte(stage, (byte) 0)).toString();
                    GameScreen.textRenderer.drawOutlinedString(graphics, str, 16777215, 0, (240 - GameScreen.textRenderer.measureWidth(str)) >> 1, 255 + (TextPager.lineHeight >> 1), 0, true);
                    break;
                case 12:
                case 14:
                    str = new StringBuffer().append(strings[11]).append(" X ").append((int) readTableByte(stage, (byte) 0)).toString();
                    GameScreen.textRenderer.drawOutlinedString(graphics, str, 16777215, 0, (240 - GameScreen.textRenderer.measureWidth(str)) >> 1, 255 + (TextPager.lineHeight >> 1), 0, true);
                    break;
            }
        }
        // The two key masks scroll the body up or down by one step.
        if (GameScreen.isKeyPressed(4100)) {
            GameScreen.textRenderer.scrollUp(false);
        } else if (GameScreen.isKeyPressed(8448)) {
            GameScreen.textRenderer.scrollDown(false);
        }
        // With no key held, the pending scroll state is cleared so the next press starts fresh.
        if (GameScreen.pressedKeys == 0) {
            GameScreen.textRenderer.clearScrollPending();
        }
    }

    /**
     * Draws the stage panel inside the host's animated frame while there is something to show: a
     * completed stage, an unfinished stage, or a stage with a label. Text appears only once
     * host.animDone is true. When none of the three holds, stageDone is cleared and the town
     * view's stage list is rebuilt from collectValidIndices instead.
     */
    public final void drawPanel(int x, int y, int width, int height, Graphics graphics) {
        if (readTableByte(stage, (byte) 16) != -1 || !getLabel(stage).equals(" ") || stageComplete) {
            this.host.drawAnimatedFrame(x, y, width, height, 0, graphics);
            if (this.host.animDone) {
                graphics.setColor(16777215);
                // Heading order: completion wins over an active stage's body, which wins over the
                // label.
                if (stageComplete) {
                    GameScreen.textRenderer.drawOutlinedString(graphics, strings[1], 16768842, 0, x + (width / 2), y + 16, Graphics.TOP | Graphics.HCENTER, true);
                    GameScreen.textRenderer.drawOutlinedString(graphics, stageTexts[stage * 3], 16777215, 0, x + (width / 2), y + 16 + GameScreen.textRenderer.getLineAdvance(), Graphics.TOP | Graphics.HCENTER, true);
                } else if (readTableByte(stage, (byte) 16) != -1) {
                    GameScreen.textRenderer.drawOutlinedString(graphics, strings[0], 16768842, 0, x + (width / 2), y + 16, Graphics.TOP | Graphics.HCENTER, true);
                    graphics.setColor(16777215);
                    // Body of an active stage, as loaded by showStage, with scroll arrows near the
                    // frame's bottom.
                    GameScreen.textRenderer.drawLines(graphics, 2, 16777215, 0);
                    GameScreen.textRenderer.drawScrollArrows((240 - width) / 2 + x, (y + height) - 20);
                } else {
                    GameScreen.textRenderer.drawOutlinedString(graphics, strings[2], 16768842, 0, x + (width / 2), y + 16, Graphics.TOP | Graphics.HCENTER, true);
                    GameScreen.textRenderer.drawOutlinedString(graphics, getLabel(stage), 16777215, 0, x + (width / 2), y + 16 + GameScreen.textRenderer.getLineAdvance(), Graphics.TOP | Graphics.HCENTER, true);
                }
                // Button label placed 16 pixels in from the frame's right and bottom edges.
                GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[6], 16768842, 0, ((x + width) - GameScreen.textRenderer.measureWidth(GameScreen.buttonLabels[6])) - 16, (y + height) - (16 + TextPager.lineHeight), 0, true);
                if (GameScreen.isKeyPressed(4100)) {
                    GameScreen.textRenderer.scrollUp(false);
                } else if (GameScreen.isKeyPressed(8448)) {
                    GameScreen.textRenderer.scrollDown(false);
                }
                if (GameScreen.pressedKeys == 0) {
                    GameScreen.textRenderer.clearScrollPending();
                    return;
                }
                return;
            }
            return;
        }
        // Reached only when the stage is finished, has no label and stageComplete is false.
        stageDone = false;
        this.host.townView.stageIndices = collectValidIndices();
    }

    /**
     * Makes stageId current and loads its body string into textRenderer, fitted to as many lines
     * as height allows; drawDetail and drawPanel then draw those lines.
     */
    public static void showStage(int stageId, int x, int y, int width, int height) {
        String body = stageTexts[(stageId * 3) + 1];
        stage = stageId;
        GameScreen.textRenderer.setContent(body, x, y, width, GameScreen.textRenderer.getLinesForHeight(height));
    }

    /**
     * Third string of the stage's triple; " " stands for no label.
     */
    public static String getLabel(int stageId) {
        return stageTexts[(stageId * 3) + 2];
    }

    /**
     * Draws the page of stage rows that holds the selected index i4. Each row has a kind box, the
     * stage title and a state box, and the selected row gets a highlight. iArr holds stage ids,
     * and null draws only the centred message strings[8], which is what collectValidIndices
     * returns when no stage qualifies. i3 is the vertical spacing of rows, which start at y 40.
     */
    public final void drawList(int[] iArr, int i, int i2, int i3, int i4, Graphics graphics) {
        String str;
        int i5 = 0;
        graphics.setClip(0, 0, 240, 320);
        if (iArr == null) {
            GameScreen.drawOutlinedText(strings[8], (240 - GameScreen.textRenderer.measureWidth(strings[8])) >> 1, (320 - TextPager.lineHeight) >> 1, 16777215);
            return;
        }
        // Rows that fit in 265 pixels; with a line advance of 16 this is 265 / 21 = 12.
        int rowsPerPage = (275 - 10) / ((GameScreen.textRenderer.getLineAdvance() + 3) + 2);
        // A list that fits on one page draws every entry from index 0 and no arrows.
        if (iArr.length <= rowsPerPage) {
            rowsPerPage = iArr.length;
        } else {
            // Page count rounded up: 15 ids at 12 per page give 15 / 12 = 1, then 1 * 12 < 15
            // bumps it to 2.
            int length2 = iArr.length / rowsPerPage;
            if (rowsPerPage * length2 < iArr.length) {
                length2++;
            }
            // Page of the selected entry. i5 then becomes the index of its first row: i4 = 13 with
            // 12 rows gives page 1, starting at 12.
            int i6 = i4 / rowsPerPage;
            if (i4 * (i6 + 1) == rowsPerPage) {
                i6--;
            }
            i5 = rowsPerPage * i6;
            // The last page shows only what remains: 15 - 12 = 3 rows.
            if (i5 + rowsPerPage > iArr.length) {
                rowsPerPage = iArr.length - (rowsPerPage * i6);
            }
            // The first page draws only the arrow at y 308, the last page only the one at y 302,
            // and any middle page both.
            if (i6 == 0) {
                GameScreen.drawArrow(120, 308, 1);
            } else if (i6 == length2 - 1) {
                GameScreen.drawArrow(120, 302, 0);
            } else {
                GameScreen.drawArrow(120, 308, 1);
                GameScreen.drawArrow(120, 302, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        for (int i7 = 0; i7 < rowsPerPage; i7++) {
            int stageId = iArr[i5];
            Graphics graphics2 = graphics;
            int rowY = 40 + (i3 * i7);
            // Each row is four pixels taller than a line, and textY centres the text inside it.
            int rowHeight = TextPager.lineHeight + 4;
            int textY = ((rowHeight - 5 - TextPager.lineHeight) >> 1) + rowY + 3;
            graphics2.setClip(30, rowY, 240, rowHeight);
            graphics2.setColor(0);
            graphics2.fillRect(30, rowY, 180, rowHeight);
            graphics2.setColor(11500589);
            // Each box gets two nested rectangles in different colours, the inner one inset by one
            // pixel; the name and state boxes repeat this.
            graphics2.drawRect(31, rowY + 1, GameScreen.textRenderer.getCharWidth() + 4, rowHeight - 3);
            graphics2.setColor(9396516);
            graphics2.drawRect(32, rowY + 2, GameScreen.textRenderer.getCharWidth() + 2, rowHeight - 5);
            graphics2.setColor(7923947);
            // Kind text: strings[4] for ids below 11 other than 7, strings[5] for 7 and for 11 and
            // above.
            String str2 = (stageId < 11 && stageId != 7) ? strings[4] : strings[5];
            graphics2.drawString(str2, 32 + ((GameScreen.textRenderer.getCharWidth() + 2 - GameScreen.textRenderer.measureWidth(str2) + 2) >> 1), textY, 0);
            // With a character width of 10 the kind box spans 31-45 and the name box starts at 45,
            // 129 wide. The state box then starts at 174, 34 wide, so every box ends by 208,
            // inside the 180-wide fill that starts at 30.
            int nameBoxX = 32 + (GameScreen.textRenderer.getCharWidth() + 4 - 1);
            graphics2.setColor(11500589);
            graphics2.drawRect(nameBoxX, rowY + 1, 180 - ((GameScreen.textRenderer.getCharWidth() << 2) + 11), rowHeight - 3);
            nameBoxX++;
            graphics2.setColor(9396516);
            graphics2.drawRect(nameBoxX, rowY + 2, 180 - ((GameScreen.textRenderer.getCharWidth() << 2) + 11) - 2, rowHeight - 5);
            graphics2.setColor(15320952);
            graphics2.drawString(stageTexts[stageId * 3], nameBoxX + ((180 - ((GameScreen.textRenderer.getCharWidth() << 2) + 11) - 2 - GameScreen.textRenderer.measureWidth(stageTexts[stageId * 3]) + 2) >> 1), textY, 0);
            int stateBoxX = nameBoxX + (180 - ((GameScreen.textRenderer.getCharWidth() << 2) + 11) - 1);
            graphics2.setColor(11500589);
            graphics2.drawRect(stateBoxX, rowY + 1, GameScreen.textRenderer.getCharWidth() * 3 + 4, rowHeight - 3);
            stateBoxX++;
            graphics2.setColor(9396516);
            graphics2.drawRect(stateBoxX, rowY + 2, GameScreen.textRenderer.getCharWidth() * 3 + 4 - 2, rowHeight - 5);
            // State text: strings[7] while the stage is unfinished, strings[6] once its state
            // reads -1.
            if (readTableByte(stageId, (byte) 16) != -1) {
                graphics2.setColor(16729413);
                str = strings[7];
            } else {
                graphics2.setColor(1490688);
                str = strings[6];
            }
            graphics2.drawString(str, stateBoxX + ((GameScreen.textRenderer.getCharWidth() * 3 + 4 - 2 - GameScreen.textRenderer.measureWidth(str) + 2) >> 1), textY, 0);
            // i5 is the absolute index into iArr, so the selection is compared in list terms, not
            // page terms.
            if (i4 == i5) {
                graphics.setColor(16747362);
                graphics.drawRect(31, 40 + (i3 * i7) + 1, 177, TextPager.lineHeight + 1);
                graphics.setColor(16460288);
                graphics.drawRect(32, 40 + (i3 * i7) + 2, 175, TextPager.lineHeight - 1);
            }
            i5++;
        }
    }

    /**
     * Returns the ids of stages whose state byte is above 1 or reads -1, in table order. As a
     * signed byte this covers states 2-127 and the finished 255. Returns null when none qualify:
     * just after init only stage 0 has a nonzero state, and that state is 1, so the result is
     * null.
     */
    public static int[] collectValidIndices() {
        int[] iArr = new int[bitTable.length];
        int i = 0;
        for (int i2 = 0; i2 < iArr.length; i2++) {
            // -1 marks slots that were not taken; the second pass skips them. This works because
            // stage ids 0-14 never equal -1.
            iArr[i2] = -1;
        }
        for (int i3 = 0; i3 < bitTable.length; i3++) {
            if (((byte) (bitTable[i3] >> 16)) > 1 || ((byte) (bitTable[i3] >> 16)) == -1) {
                iArr[i3] = (byte) (bitTable[i3] >> 24);
                i++;
            }
        }
        if (i == 0) {
            return null;
        }
        // Copies the kept ids into an array of exactly the counted size.
        int[] iArr2 = new int[i];
        int i4 = 0;
        for (int i5 = 0; i5 < iArr.length; i5++) {
            if (iArr[i5] != -1) {
                iArr2[i4] = iArr[i5];
                i4++;
            }
        }
        return iArr2;
    }

    /**
     * Applies event b2 to stage b and returns true when the event was accepted, in which case
     * stage becomes b. Event 1 generally sets state 2, event 3 sets 255 (finished, read as -1) and
     * often opens follow-on stages at state 1, and only stages 0 and 1 handle event 2. The current
     * state is not checked here. i is the triggerRules row; it indexes clearFlags for stage 0 and
     * guards stage 0's event 3 and stage 1's event 2.
     */
    public final boolean advance(int i, byte b, byte b2) {
        boolean z = false;
        switch (b) {
            case 0:
                switch (b2) {
                    case 1:
                        z = true;
                        // Marks this row as used, so the rule-checking runTask stops matching
                        // stage 0's state-2 rule for it.
                        clearFlags[i] = 1;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 2:
                        clearFlags[i] = 1;
                        boolean z2 = true;
                        // Any row still at -1 blocks completion.
                        for (int i2 = 0; i2 < clearFlags.length; i2++) {
                            if (clearFlags[i2] == -1) {
                                z2 = false;
                            }
                        }
                        // Stage 0 completes only once every triggerRules row has been marked in
                        // clearFlags. Stage and the done flags are set here because z stays false
                        // for this event.
                        if (z2) {
                            writeTableByte(b, 3, (byte) 16);
                            stage = b;
                            stageDone = true;
                            stageComplete = true;
                            break;
                        }
                        break;
                    case 3:
                        // Only row 0 finishes stage 0. Doing so opens stage 1 and unmarks every
                        // row again.
                        if (i == 0) {
                            z = true;
                            writeTableByte(b, 255, (byte) 16);
                            writeTableByte(1, 1, (byte) 16);
                            for (int i3 = 0; i3 < clearFlags.length; i3++) {
                                clearFlags[i3] = -1;
                            }
                            break;
                        } else {
                            break;
                        }
                }
                break;
            case 1:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 2:
                        // Accepted only from row 1. As with stage 0's event 2, z stays false, so
                        // stage is set here directly.
                        if (i == 1) {
                            writeTableByte(b, 3, (byte) 16);
                            stage = b;
                            stageDone = true;
                            stageComplete = true;
                            break;
                        }
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        // Finishing stage 1 opens stage 2.
                        writeTableByte(2, 1, (byte) 16);
                        break;
                }
                break;
            case 2:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        GameState.unlockArea(1);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        writeTableByte(3, 1, (byte) 16);
                        // Finishing stage 2 opens both 3 and 11, so two stages can be in progress
                        // at once.
                        writeTableByte(11, 1, (byte) 16);
                        GameState.addReward(1, 1);
                        break;
                }
                break;
            case 3:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        GameState.unlockArea(2);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        GameState.addReward(0, 500);
                        break;
                }
                break;
            case 4:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        GameState.unlockArea(3);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        break;
                }
                break;
            case 5:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        writeTableByte(6, 1, (byte) 16);
                        // Stage 5 raises stageComplete without stageDone, unlike the other
                        // completions here.
                        stageComplete = true;
                        break;
                }
                break;
            case 6:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        // Finishing stage 6 opens stage 12.
                        writeTableByte(12, 1, (byte) 16);
                        GameState.addReward(0, 300);
                        GameState.unlockArea(4);
                        // Clearing locked lets tick fire again for the next level-gated
                        // stage.
                        this.locked = false;
                        break;
                }
                break;
            case 7:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        GameState.addReward(0, 400);
                        break;
                }
                break;
            // Stage 8 and ids outside 0-14 accept no event and return false.
            case 8:
            default:
                break;
            case 9:
                switch (b2) {
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        // Stage 10 is opened directly in state 2, the state that tick
                        // waits for.
                        writeTableByte(10, 2, (byte) 16);
                        break;
                }
                break;
            case 10:
                switch (b2) {
                    case 1:
                        z = true;
                        // Stage 10's event 1 writes state 3 directly, where other stages go to 2.
                        writeTableByte(b, 3, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        this.locked = false;
                        GameState.unlockArea(6);
                        break;
                }
                break;
            case 11:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        // Finishing stage 11 opens stage 7.
                        writeTableByte(7, 1, (byte) 16);
                        GameState.addReward(0, 100);
                        break;
                }
                break;
            case 12:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        writeTableByte(13, 1, (byte) 16);
                        GameState.addReward(0, 200);
                        break;
                }
                break;
            case 13:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        // Event 1 on stage 13 also opens stage 14; finishing 14 later writes state
                        // 3 back onto 13.
                        writeTableByte(14, 1, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        GameState.addReward(0, 300);
                        break;
                }
                break;
            case 14:
                switch (b2) {
                    case 1:
                        z = true;
                        writeTableByte(b, 2, (byte) 16);
                        break;
                    case 3:
                        z = true;
                        writeTableByte(b, 255, (byte) 16);
                        writeTableByte(13, 3, (byte) 16);
                        GameState.addReward(0, 400);
                        break;
                }
                break;
        }
        // stage changes only for accepted events, apart from the event-2 paths above that set it
        // themselves.
        if (z) {
            stage = b;
        }
        return z;
    }

    /**
     * Counts one event of code i2 toward stage i, and once the goal is met writes state 3 and
     * raises both done flags. Stages 2 (code 11, goal 20), 11 (code 18, goal 10), 12 (code 5, goal
     * 20) and 14 (code 5, goal 50) use the table's counter byte. Stage 7 uses counters. A counted
     * step that stays short of the goal starts the progress popup. stage is set to i on every
     * call, even when nothing is counted.
     */
    public final void runTask(int i, int i2) {
        int i3;
        boolean z = false;
        stage = i;
        int i5 = 0;
        switch (i) {
            case 2:
                // Example: counter 19 becomes 20 and z turns true. The re-read then sees 20, so
                // state 3 is written and z is reset, and the final step shows no popup.
                if (i2 == 11) {
                    i5 = 20;
                    byte readTableByte2 = readTableByte(i, (byte) 0);
                    if (readTableByte2 < 20) {
                        writeTableByte(i, readTableByte2 + 1, (byte) 0);
                        z = true;
                    }
                    // Re-reads the counter so the goal test sees the value just written.
                    if (readTableByte(i, (byte) 0) >= 20) {
                        writeTableByte(i, 3, (byte) 16);
                        stageDone = true;
                        stageComplete = true;
                        this.host.resetAnimState();
                        z = false;
                        break;
                    }
                }
                break;
            case 7:
                if (i2 == 11) {
                    if (counters[0] < 20) {
                        counters[0] = (byte) (counters[0] + 1);
                        z = true;
                    }
                    // i5 is the goal shown in the popup; a code other than 11 or 18 leaves it 0
                    // and z false.
                    i5 = 20;
                } else if (i2 == 18) {
                    if (counters[1] < 10) {
                        counters[1] = (byte) (counters[1] + 1);
                        z = true;
                    }
                    i5 = 10;
                }
                // Tested on every stage-7 call, whatever the code, so both counts must reach their
                // goals.
                if (counters[0] >= 20 && counters[1] >= 10) {
                    writeTableByte(i, 3, (byte) 16);
                    stageDone = true;
                    stageComplete = true;
                    this.host.resetAnimState();
                    z = false;
                    break;
                }
                break;
            case 11:
                if (i2 == 18) {
                    i5 = 10;
                    byte readTableByte3 = readTableByte(i, (byte) 0);
                    if (readTableByte3 < 10) {
                        writeTableByte(i, readTableByte3 + 1, (byte) 0);
                        z = true;
                    }
                    if (readTableByte(i, (byte) 0) >= 10) {
                        writeTableByte(i, 3, (byte) 16);
                        stageDone = true;
                        stageComplete = true;
                        this.host.resetAnimState();
                        z = false;
                        break;
                    }
                }
                break;
            case 12:
                if (i2 == 5) {
                    i5 = 20;
                    byte readTableByte4 = readTableByte(i, (byte) 0);
                    if (readTableByte4 < 20) {
                        writeTableByte(i, readTableByte4 + 1, (byte) 0);
                        z = true;
                    }
                    if (readTableByte(i, (byte) 0) >= 20) {
                        writeTableByte(i, 3, (byte) 16);
                        stageDone = true;
                        stageComplete = true;
                        this.host.resetAnimState();
                        z = false;
                        break;
                    }
                }
                break;
            case 14:
                if (i2 == 5) {
                    i5 = 50;
                    byte readTableByte5 = readTableByte(i, (byte) 0);
                    if (readTableByte5 < 50) {
                        writeTableByte(i, readTableByte5 + 1, (byte) 0);
                        z = true;
                    }
                    if (readTableByte(i, (byte) 0) >= 50) {
                        writeTableByte(i, 3, (byte) 16);
                        stageDone = true;
                        stageComplete = true;
                        this.host.resetAnimState();
                        z = false;
                        break;
                    }
                }
                break;
        }
        // i3 picks which counters slot stage 7 reports: 0 for codes 5 and 11, 1 for code 18.
        if (z) {
            byte readTableByte6 = readTableByte(i, (byte) 0);
            String str = "error";
            switch (i2) {
                case 5:
                    i3 = 0;
                    str = strings[11];
                    break;
                case 11:
                    i3 = 0;
                    // Code 11 has its own label for stage 7, matching the first count line in
                    // drawDetail.
                    if (stage == 7) {
                        str = strings[10];
                        break;
                    } else {
                        str = strings[9];
                        break;
                    }
                case 18:
                    i3 = 1;
                    str = strings[12];
                    break;
                default:
                    i3 = 0;
                    break;
            }
            if (stage == 7) {
                // Text such as a label, a space, then "7 / 20"; stage 7 reads counters, the others
                // the table's counter byte.
                this.popupText = new StringBuffer().append(str).append(" ").append((int) counters[i3]).append(" / ").append(i5).toString();
            } else {
                this.popupText = new StringBuffer().append(str).append(" ").append((int) readTableByte6).append(" / ").append(i5).toString();
            }
            // The popup starts just off the right edge. With text 60 wide, popupX starts at 300
            // and the target is 174. The step is (300 - 174) / 5 = 25, so after five moves it is
            // at 175 and the sixth clamps it to 174.
            this.popupX = 240 + GameScreen.textRenderer.measureWidth(this.popupText);
            this.popupY = 150;
            this.popupTimer = 0;
            this.popupTargetX = (240 - GameScreen.textRenderer.measureWidth(this.popupText)) - 6;
            this.popupStep = ((240 + GameScreen.textRenderer.measureWidth(this.popupText)) - this.popupTargetX) / 5;
            popupActive = true;
        }
    }

    /**
     * Completes stages gated on GameState.player.stats[3]. Stage 6 in state 2-127 completes once
     * the stat reaches 6; otherwise, stage 10 in state 2 completes at 12. While stage 6 sits in
     * state 2 or higher, the stage-10 check is skipped entirely. locked keeps a completion from
     * repeating until advance finishes stage 6 or 10.
     */
    public final void tick() {
        if (readTableByte(6, (byte) 16) > 1 && readTableByte(6, (byte) 16) != -1) {
            if (GameState.player.stats[3] >= 6 && !this.locked) {
                writeTableByte(6, 3, (byte) 16);
                stageDone = true;
                stageComplete = true;
                this.host.resetAnimState();
                this.locked = true;
                stage = 6;
                return;
            }
        } else if (readTableByte(10, (byte) 16) == 2 && GameState.player.stats[3] >= 12 && !this.locked) {
            writeTableByte(10, 3, (byte) 16);
            stageDone = true;
            stageComplete = true;
            this.host.resetAnimState();
            this.locked = true;
            stage = 10;
        }
    }

    /**
     * Draws the popup, then moves it one step left per call, clamping at popupTargetX. After 40
     * moving calls, the next call still draws it once and then clears popupActive, so it shows for
     * 41 calls.
     */
    public final void render(Graphics graphics) {
        if (popupActive) {
            GameScreen.textRenderer.drawOutlinedString(graphics, this.popupText, 16777215, 0, this.popupX, this.popupY, 0, true);
            if (this.popupTimer < 40) {
                if (this.popupX - this.popupStep > this.popupTargetX) {
                    this.popupX -= this.popupStep;
                } else {
                    this.popupX = this.popupTargetX;
                }
                this.popupTimer++;
                return;
            }
            popupActive = false;
        }
    }

    /**
     * Searches the rules in iArr for the first one that matches the current table. Each rule packs
     * a stage id in bits 8-15 and a wanted state in bits 0-7. bArr needs at least four slots and
     * receives 1, id, state and flag, or -1 in every slot when nothing matches. If iArr[0] is -1,
     * bArr is left untouched rather than reset. i indexes clearFlags, so it must be below
     * triggerRules.length.
     */
    public final void runTask(int i, int[] iArr, byte[] bArr) {
        if (iArr[0] == -1) {
            return;
        }
        int i2 = 0;
        while (true) {
            if (i2 < iArr.length) {
                // Reset on every pass, so a rule that fails leaves -1 and the loop moves on to the
                // next rule.
                bArr[0] = -1;
                bArr[1] = -1;
                bArr[2] = -1;
                bArr[3] = -1;
                // Unpacks one rule: 3587 = 0xE03 gives stage 14 and wanted state 3.
                byte b = (byte) (iArr[i2] >> 8);
                byte b2 = (byte) (iArr[i2] >> 0);
                byte state = readTableByte(b, (byte) 16);
                // Holds for positive states; states 0 and finished (read as -1) fail the first
                // test.
                boolean z = readTableByte(b, (byte) 16) > 0 && readTableByte(b, (byte) 16) != 255;
                if (z) {
                    if (state == b2) {
                        bArr[0] = 1;
                        bArr[1] = readTableByte(b, (byte) 24);
                        bArr[2] = readTableByte(b, (byte) 16);
                        bArr[3] = readTableByte(b, (byte) 8);
                    }
                    // A stage in state 2 also satisfies a rule that wants state 1, with the flag
                    // reported as -1.
                    if (state == 2) {
                        if (b2 == 1) {
                            bArr[0] = 1;
                            bArr[1] = readTableByte(b, (byte) 24);
                            bArr[2] = readTableByte(b, (byte) 16);
                            bArr[3] = -1;
                        } else if (b2 == 2 && readTableByte(b, (byte) 8) == 0) {
                            if (clearFlags[i] == -1) {
                                bArr[0] = 1;
                                bArr[1] = readTableByte(b, (byte) 24);
                                bArr[2] = readTableByte(b, (byte) 16);
                                bArr[3] = readTableByte(b, (byte) 8);
                            } else {
                                bArr[0] = -1;
                                bArr[1] = -1;
                                bArr[2] = -1;
                                bArr[3] = -1;
                            }
                        }
                    }
                }
                // A match ends the search by pushing i2 past the end; a miss tries the next rule.
                if (bArr[0] != -1) {
                    i2 = iArr.length;
                } else {
                    i2++;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns one packed byte of the first entry whose id byte equals stageId, picked by shift (0
     * counter, 8 flag, 16 state, 24 id). For example, 0x2000100 gives 1 for shift = 8 and 2 for shift =
     * 24. The byte cast makes a state of 255 come back as -1, which every -1 test in this class
     * relies on. An unknown id returns 0, the same value as a stage that has not started.
     */
    public static byte readTableByte(int stageId, byte shift) {
        for (int i = 0; i < bitTable.length; i++) {
            // Compares the signed id byte; init gives every entry a distinct id, so only one entry
            // can match.
            if (((byte) (bitTable[i] >> 24)) == stageId) {
                return (byte) (bitTable[i] >> shift);
            }
        }
        return (byte) 0;
    }

    /**
     * Replaces one byte of every entry with id stageId: shift 0 is the counter, 8 the flag and 16 the
     * state. The value is ORed in after the mask, so it must fit in 0-255. Writing 255 to the
     * state reads back as -1.
     */
    public static void writeTableByte(int stageId, int value, byte shift) {
        // Writes to every entry with a matching id; an unknown id changes nothing.
        for (int i = 0; i < bitTable.length; i++) {
            if (((byte) (bitTable[i] >> 24)) == stageId) {
                // Shift 24 and any other value fall through, so the id byte is never rewritten
                // here.
                switch (shift) {
                    case 0:
                        // -256 is 0xFFFFFF00 and keeps every byte except the counter.
                        bitTable[i] = (bitTable[i] & (-256)) | value;
                        break;
                    case 8:
                        // -65281 is 0xFFFF00FF and keeps every byte except the flag.
                        bitTable[i] = (bitTable[i] & (-65281)) | (value << 8);
                        break;
                    case 16:
                        // -16711681 is 0xFF00FFFF and keeps every byte except the state.
                        bitTable[i] = (bitTable[i] & (-16711681)) | (value << 16);
                        break;
                }
            }
        }
    }
}
