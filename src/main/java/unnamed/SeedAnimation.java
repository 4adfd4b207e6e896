/*
 * Loads a sprite set from a .seed resource through the shared GameScreen.store reader and draws
 * its pieces from one sheet image. load must run first. It fills a table of source rectangles
 * (four unsigned bytes x, y, w, h each), per-frame piece lists and slots, and per-part byte pairs,
 * flags and offsets, then picks the sheet image by type. drawPart and drawClipped cut rectangles
 * out of that image and clip them to rows 0 to 319. The getPart methods read the part tables and
 * return -1 for indices out of range.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SeedAnimation
{
    /**
     * When true, load reads the tables but leaves image untouched, so drawing then relies on
     * loadImage or tryLoad having set it.
     */
    public boolean loadDisabled;
    public Image image;
    public int type;
    /**
     * Source rectangles, four bytes each; rectangle n starts at byte n * 4.
     */
    private byte[] header;
    /**
     * Per frame, a list of 4-byte pieces: rectangle index, transform bits, signed x offset and
     * signed y offset, as drawPart reads them.
     */
    private byte[][] frameData;
    /**
     * Eight entries per frame, frame i starting at i << 3.
     */
    public int[] frameSlots;
    /**
     * Part j holds byte pairs, id first and value second, as getPartId and getPartValue read them.
     */
    private byte[][] partData;
    /**
     * Four shorts per part, part j starting at j << 2.
     */
    public short[] partOffsets;
    public byte[] partCounts;
    public byte[] partFlags;
    /**
     * Indexed by type in load. It has 35 entries, so a type outside 0 to 34 throws
     * ArrayIndexOutOfBoundsException there.
     */
    private static String[] SEED_PATHS = {"/anim/Kuba.seed", "/anim/NPC.seed", "/anim/event.seed", "/anim/Monster.seed",
            "/anim/Boss.seed", "/anim/Item.seed", "/anim/Effect.seed", "/surface/mainmenu.seed", "/anim/interface.seed",
            "/anim/kubaHat.seed", "/anim/KubaClos.seed", "/anim/KubaDum.seed", "/anim/worldMap.seed",
            "/anim/animal.seed", "/anim/status.seed", "/anim/guard.seed", "/anim/Plug1.seed", "/anim/Plug2.seed",
            "/anim/plug3.seed", "/anim/undersea.seed", "/anim/godTown.seed", "", "", "", "/anim/waterfall.seed",
            "/anim/waterfall2.seed", "/anim/Plug4.seed", "/anim/Plug5.seed", "/anim/Plug6.seed", "/anim/Plug7.seed",
            "/surface/zhulin.seed", "", "/anim/skill.seed", "/anim/grey.seed", "/anim/KubaSword.seed"};

    public SeedAnimation()
    {
        this.loadDisabled = false;
    }

    public final void load(final String path) throws IOException {
        // Each read below follows the file layout in sequence, so reordering or dropping one
        // misaligns every later field.
        GameScreen.store.open(path, false);
        this.type = GameScreen.store.readShort();
        final int rectCount = GameScreen.store.readShort();
        // With four bytes per rectangle, rectCount 5 gives 20 bytes, the least drawClipped can
        // read from.
        this.header = new byte[rectCount << 2];
        GameScreen.store.read(this.header, 0, rectCount << 2);
        final int frameCount = GameScreen.store.readShort();
        this.frameSlots = new int[frameCount << 3];
        this.frameData = new byte[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            // The first byte of each frame record is read and discarded.
            GameScreen.store.readByte();
            final int pieceCount = GameScreen.store.readByte();
            this.frameData[i] = new byte[pieceCount << 2];
            GameScreen.store.read(this.frameData[i], 0, pieceCount << 2);
            GameScreen.store.read(this.frameSlots, i << 3, 8);
        }
        final int partTotal = GameScreen.store.readShort();
        this.partData = new byte[partTotal << 1][];
        this.partOffsets = new short[partTotal << 2];
        this.partCounts = new byte[partTotal];
        this.partFlags = new byte[partTotal];
        for (int j = 0; j < partTotal; ++j) {
            final int recordLength = GameScreen.store.readByte();
            final int count = GameScreen.store.readByte();
            this.partCounts[j] = (byte)count;
            this.partData[j] = new byte[count << 1];
            GameScreen.store.read(this.partData[j], 0, count << 1);
            this.partFlags[j] = (byte)GameScreen.store.readByte();
            // recordLength counts the count byte, the pairs, the flag byte and two bytes per
            // offset, so the rest halved is the number of offsets. For example, recordLength 12
            // with count 3 gives (12 - 1 - 6 - 1) / 2 = 2.
            final int offsetCount = (recordLength - 1 - (count << 1) - 1) / 2;
            for (int k = 0; k < offsetCount; ++k) {
                this.partOffsets[(j << 2) + k] = (short)GameScreen.store.readShort();
            }
        }
        GameScreen.store.close();
        // With type 2 or loadDisabled, image keeps whatever it held before.
        if (!this.loadDisabled && this.type != 2) {
            this.image = GameScreen.loadSeedImage(SeedAnimation.SEED_PATHS[this.type]);
        }
    }
    
    public final int getPartCount(final int part) {
        final byte[] partCounts = this.partCounts;
        int result;
        // Counts are stored as signed bytes, so a stored count above 127 comes back negative.
        if (part >= 0 && part < partCounts.length) {
            result = this.partCounts[part];
        }
        else {
            result = -1;
        }
        return result;
    }
    
    public final int getPartValue(final int part, final int index) {
        final byte[] partCounts = this.partCounts;
        int result;
        if (part >= 0 && part < partCounts.length) {
            if (index >= 0 && index < this.partCounts[part]) {
                // The odd byte of the pair is the value; getPartId reads the even byte of the same
                // pair. Results are signed bytes.
                result = this.partData[part][(index << 1) + 1];
            }
            else {
                result = -1;
            }
        }
        else {
            result = -1;
        }
        return result;
    }
    
    public final int getPartId(final int part, final int index) {
        final byte[] partCounts = this.partCounts;
        int result;
        if (part >= 0 && part < partCounts.length) {
            if (index >= 0 && index < this.partCounts[part]) {
                result = this.partData[part][index << 1];
            }
            else {
                result = -1;
            }
        }
        else {
            result = -1;
        }
        return result;
    }
    
    public final boolean tryLoad(final String s) {
        try {
            // throws for names shorter than five characters, which skips the load
            s.substring(0, s.length() - 5);
            // Any exception from the image loader is swallowed as well, leaving image as it was.
            this.image = GameScreen.loadSeedImage(s);
        }
        catch (final Exception ex) {
        }
        return false;
    }
    
    public final boolean loadImage(final String path) {
        try {
            // On failure image keeps its previous value.
            this.image = GameScreen.loadSeedImage(path);
            return true;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Draws rectangle 4 of the table with its top-left corner at column 0, row top, cut to the
     * image bounds and to rows 0 to 319.
     */
    public final void drawClipped(final int x, final int y, final int top, final boolean flipX, final boolean flipY, final Graphics graphics) {
        final int width = this.image.getWidth();
        final int height = this.image.getHeight();
        // uses the fifth rectangle of the table
        final int srcX = this.header[16] & 0xFF;
        final int srcY = this.header[17] & 0xFF;
        int srcW = this.header[18] & 0xFF;
        int srcH = this.header[19] & 0xFF;
        // Sizes are trimmed to stay inside the image. A rectangle starting at or past an edge gets
        // a size of zero or less, and nothing is drawn.
        if (srcX + srcW > width) {
            srcW = width - srcX;
        }
        if (srcY + srcH > height) {
            srcH = height - srcY;
        }
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        // skip when nothing falls inside the 320-pixel-high screen
        if (top + srcH <= 0 || top >= 320) {
            return;
        }
        // A piece reaching above row 0 is clipped from row 0 with a shorter height. For example,
        // top = -10 and srcH = 30 leave 20 visible rows, and top = 310 with srcH = 30 keeps the 10
        // rows up to 319.
        if (top < 0) {
            graphics.setClip(0, 0, srcW, srcH + top);
        }
        else if (top + srcH > 320) {
            graphics.setClip(0, top, srcW, 320 - top);
        }
        else {
            graphics.setClip(0, top, srcW, srcH);
        }
        // Offsetting by the source position puts the rectangle at the clip.
        graphics.drawImage(this.image, 0 - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws each piece of frame frameIndex relative to the anchor (x, y). flipX and flipY mirror
     * each piece's offset about the anchor and toggle its horizontal and vertical transform bits.
     */
    public final void drawPart(int x, int y, final boolean flipX, final boolean flipY, final int frameIndex, final Graphics graphics) {
        final byte[] frame = this.frameData[frameIndex];
        final int width = this.image.getWidth();
        final int height = this.image.getHeight();
        for (int i = 0; i < frame.length; i += 4) {
            // The first byte picks a rectangle, so it is multiplied by four to reach that
            // rectangle's bytes.
            final int rectOffset = (frame[i] & 0xFF) << 2;
            int transform = frame[i + 1] & 0xFF;
            int srcX = this.header[rectOffset] & 0xFF;
            int srcY = this.header[rectOffset + 1] & 0xFF;
            int srcW = this.header[rectOffset + 2] & 0xFF;
            int srcH = this.header[rectOffset + 3] & 0xFF;
            if (srcX + srcW > width) {
                srcW = width - srcX;
            }
            if (srcY + srcH > height) {
                srcH = height - srcY;
            }
            if (srcW <= 0 || srcH <= 0) {
                continue;
            }
            int drawX = x;
            int drawY;
            int manipulation;
            // Example: offset 5 with flipX and transform bit 0 clear puts the piece at x - 5 and
            // sets bit 0. The width shift below then moves it to span x - 5 - srcW to x - 5,
            // mirroring its unflipped span of x + 5 to x + 5 + srcW.
            if (flipX) {
                drawX -= frame[i + 2];
                transform ^= 0x1;
            }
            else {
                drawX += frame[i + 2];
            }
            drawY = y;
            if (flipY) {
                drawY -= frame[i + 3];
                transform ^= 0x2;
            }
            else {
                drawY += frame[i + 3];
            }
            int clipW;
            int clipH;
            // bit 4 swaps width and height of the piece
            if ((transform & 0x4) != 0x0) {
                if ((transform & 0x1) == 0x0) {
                    drawX -= srcH;
                }
                if ((transform & 0x2) != 0x0) {
                    drawY -= srcW;
                }
                clipW = srcH;
                clipH = srcW;
            }
            else {
                // Without the swap bit, a mirrored piece is moved back by its own size so it
                // extends left of or above its position rather than right of or below it.
                if ((transform & 0x1) != 0x0) {
                    drawX -= srcW;
                }
                if ((transform & 0x2) != 0x0) {
                    drawY -= srcH;
                }
                clipW = srcW;
                clipH = srcH;
            }
            // The transform applies to the whole image, so the rectangle's position is recomputed
            // in transformed-image coordinates. For example, with image width 100, srcX 10 and
            // srcW 20, a horizontal mirror moves the rectangle to srcX 70.
            switch (transform) {
                case 0:
                default: {
                    manipulation = 0;
                    break;
                }
                case 1: {
                    manipulation = 8192;
                    srcX = width - srcX - srcW;
                    break;
                }
                case 2: {
                    manipulation = 16384;
                    srcY = height - srcY - srcH;
                    break;
                }
                case 3: {
                    manipulation = 180;
                    srcX = width - srcX - srcW;
                    srcY = height - srcY - srcH;
                    break;
                }
                // With the swap bit the whole image turns a quarter: 4 clockwise (270 counter-
                // clockwise), 7 counter-clockwise; 5 and 6 mirror it first.
                case 4: {
                    // After a quarter turn the image is height wide, so the new x is the old y
                    // measured from the far edge and the new y is the old x.
                    manipulation = 270;
                    final int oldX = srcX;
                    srcX = height - srcY - srcH;
                    srcY = oldX;
                    break;
                }
                case 5: {
                    manipulation = 8192 | 90;
                    final int oldX = srcX;
                    srcX = srcY;
                    srcY = oldX;
                    break;
                }
                case 6: {
                    manipulation = 8192 | 270;
                    final int oldX = srcX;
                    srcX = height - srcY - srcH;
                    srcY = width - oldX - srcW;
                    break;
                }
                case 7: {
                    manipulation = 90;
                    final int oldX = srcX;
                    srcX = srcY;
                    srcY = width - oldX - srcW;
                    break;
                }
            }
            // The same vertical cut to rows 0 to 319 as in drawClipped; horizontally the clip is
            // only the piece's own width.
            if (drawY + clipH <= 0 || drawY >= 320) {
                continue;
            }
            if (drawY < 0) {
                graphics.setClip(drawX, 0, clipW, clipH + drawY);
            }
            else if (drawY + clipH > 320) {
                graphics.setClip(drawX, drawY, clipW, 320 - drawY);
            }
            else {
                graphics.setClip(drawX, drawY, clipW, clipH);
            }
            // In both calls the image is offset so the chosen rectangle sits at (drawX, drawY) and
            // the clip hides everything else. Plain pieces use Graphics; transformed ones go
            // through GameScreen.directGraphics with the manipulation code.
            if (manipulation == 0) {
                graphics.drawImage(this.image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                GameScreen.directGraphics.drawImage(this.image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, manipulation);
            }
        }
    }
}
