import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the screen for the mode held in state[0]. Positions in the state arrays are 8-bit fixed
 * point, so >> 8 gives pixels on the 208 by 208 screen.
 */
public final class EventScript implements Drawable {
    private SnoopyRedBaron midlet;
    private Constants constants;
    private Camera camera;
    private TextLabel textLabel;
    private int[] state = new int[386];
    public static boolean emptyLayout = false;
    private int[] rects;
    private int[] tiles;
    private int[] textBlocks;
    private String[] names;
    private GameObject[] objects;
    private short[][] mapEntries;
    private GameObject[] objectDefs = new GameObject[85];
    private int[][] grid;
    private Image[] mapImages;
    private String[][] labels2 = new String[22][3];
    private int itemCount = 0;
    public static boolean paused = false;

    @Override
    public final void paint(Graphics graphics) {
        // Any exception during painting is discarded, which leaves the frame partly drawn instead
        // of propagating.
        try {
        // Modes 12 to 14 draw a layout of rects, tiles and text. Mode 15 draws the level with the
        // minimap and status row, 19 only the level, and 23 and 24 the level with a scrolling list
        // panel.
        switch (this.state[0]) {
        case 12:
        case 13:
        case 14:
            // Draws only when at least one rect, tile or text block exists; their counts are
            // state[128], state[129] and state[130].
            if (this.state[128] != 0 || this.state[129] != 0 || this.state[130] != 0) {
                int originX = this.state[10] >> 8;
                int originY = this.state[11] >> 8;
                if (this.state[0] == 14) {
                    graphics.translate(-2, 0);
                    graphics.setColor(16777215);
                    graphics.setClip(originX, originY, 218, 208);
                    graphics.fillRect(originX, originY, 218, 208);
                    graphics.translate(0, 0);
                } else {
                    graphics.translate(0, 0);
                    graphics.setColor(Resources.colors[this.state[117]]);
                    graphics.setClip(0, 0, 208, 208);
                    graphics.fillRect(0, 0, 208, 208);
                }
                int offsetX;
                int offsetY;
                if (this.state[0] == 14) {
                    // Constants.values[37] scales layout units in 1/256 steps, so (n * scale) >> 8
                    // gives pixels. The layout is centered horizontally. Example: with a scale of
                    // 13 the width is 188 + 6 = 194, so offsetX is 7.
                    offsetX = (208 - ((3712 * Constants.values[37] >> 8) + (128 * Constants.values[37] >> 8))) / 2;
                    graphics.translate(offsetX, 0);
                    int lineHeight = Resources.fontHeight(1) + 1;
                    int lineCount = 0;
                    for (int block = 0; block < this.state[130]; block++) {
                        if (this.textBlocks[(block * 11) + 10] != 0) {
                            lineCount = 0 + this.textBlocks[(block * 11) + 8];
                            break;
                        }
                    }
                    // The height includes room for the line count of the first active text block.
                    // Only a negative offset is applied, which moves the layout up so its bottom
                    // fits on screen. A positive offset is dropped, so the layout stays
                    // top-aligned.
                    offsetY = 208 - ((128 * Constants.values[37] >> 8) + (2560 * Constants.values[37] >> 8) + 13) - lineCount * lineHeight;
                    if (offsetY < 0) {
                        graphics.translate(0, offsetY);
                    } else {
                        offsetY = 0;
                    }
                } else {
                    offsetX = (208 - Constants.values[37] * 29 / 2) / 2;
                    graphics.translate(offsetX, 0);
                    offsetY = 208 - Constants.values[37] * 15;
                    if (offsetY < 0) {
                        graphics.translate(0, offsetY);
                    } else {
                        offsetY = 0;
                    }
                }
                // The clip reaches 50 pixels below the screen because the layout may have been
                // translated up by offsetY.
                graphics.setClip(-offsetX, -offsetY, 208, 208 + 50);
                for (int rect = 0; rect < this.state[128]; rect++) {
                    // Each rect takes 8 ints: 1 fill colour; 2..5 x, y, width and height in 8-bit
                    // fixed point; 6 border colour, negative for no border; 7 non-zero when
                    // active.
                    if (this.rects[(rect << 3) + 7] != 0) {
                        graphics.setClip((this.rects[(rect << 3) + 2] >> 8) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, (this.rects[(rect << 3) + 4] >> 8) + 5, this.rects[(rect << 3) + 5] >> 8);
                        // The translation is removed while filling, so the fill can extend by
                        // translateX on each side out to the screen edges around the centered
                        // layout. It is restored only after the clip is reset.
                        int translateX = graphics.getTranslateX();
                        int translateY = graphics.getTranslateY();
                        graphics.translate(-translateX, -translateY);
                        graphics.setClip((0 + (this.rects[(rect << 3) + 2] >> 8)) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, (((this.rects[(rect << 3) + 4] >> 8) + 5) + translateX) << 1, this.rects[(rect << 3) + 5] >> 8);
                        graphics.setColor(this.rects[(rect << 3) + 1]);
                        graphics.fillRect((0 + (this.rects[(rect << 3) + 2] >> 8)) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, (((this.rects[(rect << 3) + 4] >> 8) + 5) + translateX) << 1, (this.rects[(rect << 3) + 5] + (translateY << 1)) >> 8);
                        if (this.rects[(rect << 3) + 6] >= 0) {
                            graphics.setColor(this.rects[(rect << 3) + 6]);
                            graphics.drawRect((0 + (this.rects[(rect << 3) + 2] >> 8)) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, ((this.rects[(rect << 3) + 4] >> 8) - 1) + 5 + translateX, (this.rects[(rect << 3) + 5] >> 8) - 1);
                        }
                        graphics.setClip(0, 0, 208, 208 + 50);
                        graphics.translate(translateX, translateY);
                    }
                }
                for (int tile = 0; tile < this.state[129]; tile++) {
                    // Each tile takes 7 ints: 1 sprite id in its low 12 bits; 2 and 3 position in
                    // 8-bit fixed point; 4 and 5 extra columns and rows, so the tile repeats count
                    // + 1 times; 6 non-zero when active.
                    if (this.tiles[(tile * 7) + 6] != 0) {
                        int sprite = this.tiles[(tile * 7) + 1] & 4095;
                        int tileX = this.tiles[(tile * 7) + 2] >> 8;
                        int tileY = this.tiles[(tile * 7) + 3] >> 8;
                        for (int column = 0; column < this.tiles[(tile * 7) + 4] + 1; column++) {
                            for (int row = 0; row < this.tiles[(tile * 7) + 5] + 1; row++) {
                                // These sprites add -offsetX, which cancels the horizontal
                                // centering.
                                if (sprite == 26 || sprite == 120 || sprite == 119 || sprite == -1) {
                                    Resources.drawSprite(graphics, sprite, (-offsetX) + tileX + (column * Resources.spriteWidth(sprite)) - originX, tileY + (row * Resources.spriteHeight(sprite)) - originY);
                                } else if (sprite == 175) {
                                    // Sprite 175 is drawn three times per cell, one width to each
                                    // side, so neighbouring columns overlap.
                                    Resources.drawSprite(graphics, sprite, tileX + ((column - 1) * Resources.spriteWidth(sprite)) - originX, tileY + (row * Resources.spriteHeight(sprite)) - originY);
                                    Resources.drawSprite(graphics, sprite, tileX + (column * Resources.spriteWidth(sprite)) - originX, tileY + (row * Resources.spriteHeight(sprite)) - originY);
                                    Resources.drawSprite(graphics, sprite, tileX + ((column + 1) * Resources.spriteWidth(sprite)) - originX, tileY + (row * Resources.spriteHeight(sprite)) - originY);
                                } else {
                                    Resources.drawSprite(graphics, sprite, tileX + (column * Resources.spriteWidth(sprite)) - originX, tileY + (row * Resources.spriteHeight(sprite)) - originY);
                                }
                            }
                        }
                    }
                }
                // Sprites go after rects and tiles but before the frame and text. This lets the
                // frame bars cover anything outside the play area and keeps the text on top.
                drawSprites(graphics);
                if (this.state[0] == 14) {
                    // grey frame around the play area
                    graphics.setColor(16777215);
                    graphics.setClip(-offsetX, 0, 218, 208 + 50);
                    graphics.setColor(10066329);
                    int topX = ((0 * Constants.values[37]) >> 8) - originX;
                    int leftX = ((0 * Constants.values[37]) >> 8) - originX;
                    int rightX = ((3712 * Constants.values[37]) >> 8) - originX - 1;
                    int bottomX = ((0 * Constants.values[37]) >> 8) - originX;
                    int frameX = ((128 * Constants.values[37]) >> 8) - originX;
                    int topY = ((0 * Constants.values[37]) >> 8) - originY;
                    int leftY = ((0 * Constants.values[37]) >> 8) - originY;
                    int rightY = ((0 * Constants.values[37]) >> 8) - originY;
                    int bottomY = ((2688 * Constants.values[37]) >> 8) - originY;
                    int frameY = ((128 * Constants.values[37]) >> 8) - originY;
                    int topWidth = ((4096 * Constants.values[37]) >> 8) - -2;
                    int leftWidth = (128 * Constants.values[37]) >> 8;
                    int rightWidth = ((128 * Constants.values[37]) >> 8) - -2 + 1;
                    int bottomWidth = ((4096 * Constants.values[37]) >> 8) - -2;
                    int frameWidth = ((3584 * Constants.values[37]) >> 8) - 1;
                    int topHeight = (128 * Constants.values[37]) >> 8;
                    int leftHeight = (2816 * Constants.values[37]) >> 8;
                    int rightHeight = (2816 * Constants.values[37]) >> 8;
                    // The bottom bar reaches the screen bottom however far offsetY moved the
                    // layout.
                    int bottomHeight = 208 - bottomY - offsetY;
                    int frameHeight = ((2560 * Constants.values[37]) >> 8) - 1;
                    // When centering leaves less than 3 pixels of margin, the frame is pulled
                    // inward by the shortfall so its edges stay on screen. The top edge gets the
                    // same treatment below.
                    if (offsetX < -((128 * Constants.values[37]) >> 8) + 3) {
                        int shift = -((128 * Constants.values[37]) >> 8) + 3 - offsetX;
                        topX += shift;
                        leftX += shift;
                        rightX -= shift;
                        bottomX += shift;
                        frameX += shift;
                        frameWidth -= shift << 1;
                    }
                    if (topY + offsetY + topHeight < 3) {
                        int shift = 3 - (topY + offsetY + topHeight);
                        topY += shift;
                        frameY += shift;
                        frameHeight -= shift;
                    }
                    int translateX2 = graphics.getTranslateX();
                    int translateY2 = graphics.getTranslateY();
                    // Widths grow by translateX2 on each side because the bars are drawn with the
                    // translation removed and must reach the screen edges.
                    int topFillWidth = topWidth + (translateX2 << 1);
                    int leftFillWidth = leftWidth + translateX2;
                    int rightFillX = rightX + translateX2;
                    int rightFillWidth = rightWidth + (translateX2 << 1);
                    int frameDrawX = frameX + translateX2;
                    int bottomFillWidth = bottomWidth + (translateX2 << 1);
                    graphics.translate(-translateX2, -translateY2);
                    graphics.fillRect(topX, topY, topFillWidth, topHeight);
                    graphics.fillRect(leftX, leftY, leftFillWidth, leftHeight);
                    graphics.fillRect(rightFillX, rightY, rightFillWidth, rightHeight);
                    graphics.fillRect(bottomX, bottomY, bottomFillWidth, bottomHeight);
                    graphics.setColor(0);
                    graphics.drawRect(frameDrawX, frameY, frameWidth, frameHeight);
                    graphics.translate(translateX2, translateY2);
                }
                // Mode 13 shows the two numbers only when the object at state[274] has props[7]
                // equal to 1. When Constants.values[46] is 2, the second number moves to the top.
                if (this.state[0] == 13 && this.objects[this.state[274]].props[7] == 1) {
                    int valueY = (3328 * Constants.values[37]) >> 8;
                    String num = Integer.toString(Constants.values[110 + Constants.values[43]]);
                    if (Constants.values[46] == 2) {
                        valueY = (512 * Constants.values[37]) >> 8;
                    }
                    graphics.translate(0, 0);
                    Resources.drawText(graphics, 2, Integer.toString(this.state[127] >> 8), (128 * Constants.values[37]) >> 8, (128 * Constants.values[37]) >> 8, 20);
                    graphics.translate(0, 0);
                    Resources.drawText(graphics, 2, num, ((3840 * Constants.values[37]) >> 8) - 5, valueY - originY, 24);
                }
                // Mode 14 text positions are not shifted by the centering offset, so that offset
                // is removed here.
                if (this.state[0] == 14) {
                    graphics.translate(-offsetX, 0);
                }
                for (int block = 0; block < this.state[130]; block++) {
                    if (this.textBlocks[(block * 11) + 10] != 0) {
                        // Each text block takes 11 ints: 2 font; 3 and 4 position and 6 height in
                        // 8-bit fixed point; 7 alignment; 8 line count; 9 first index into names;
                        // 10 non-zero when active.
                        int textX = (this.textBlocks[(block * 11) + 3] >> 8) - originX;
                        int textY = (this.textBlocks[(block * 11) + 4] >> 8) - originY;
                        int blockHeight = this.textBlocks[(block * 11) + 6] >> 8;
                        int font = this.textBlocks[(block * 11) + 2];
                        String[] strArr = new String[this.textBlocks[(block * 11) + 8]];
                        int index = 0;
                        for (int line = this.textBlocks[(block * 11) + 9]; line < this.textBlocks[(block * 11) + 9] + strArr.length; line++) {
                            strArr[index] = this.names[line];
                            index++;
                        }
                        int current = 0;
                        int lineHeight = Resources.fontHeight(font) + 1;
                        int anchor;
                        // These are Graphics anchor values: 17 is TOP|HCENTER, 24 is TOP|RIGHT and
                        // 20 is TOP|LEFT. The 6 and 10 used elsewhere are VCENTER|LEFT and
                        // VCENTER|RIGHT.
                        if (this.textBlocks[(block * 11) + 7] == 0) {
                            anchor = 17;
                        } else if (this.textBlocks[(block * 11) + 7] == 5) {
                            anchor = 24;
                        } else {
                            anchor = 20;
                        }
                        int baseY = textY - 4;
                        // Lines stop at the block height or when the strings run out, so at most
                        // height / lineHeight + 1 lines show. Example: a height of 30 with a line
                        // height of 10 allows 4.
                        for (int dy = 0; dy <= blockHeight; dy += lineHeight) {
                            Resources.drawText(graphics, font, strArr[current], textX, baseY + dy, anchor);
                            current++;
                            if (current >= strArr.length) {
                                break;
                            }
                        }
                    }
                }
                // Undoes every translation made above so that the text label and camera, painted
                // at the end, start from the same origin paint began with. In mode 14 the net
                // shift here is -2 on x, because the centering offset was already removed before
                // the text blocks.
                if (this.state[0] == 14) {
                    graphics.translate(2, 0);
                    graphics.translate(0, 0);
                } else {
                    graphics.translate(-offsetX, 0);
                    graphics.translate(0, 0);
                }
                if (offsetY < 0) {
                    graphics.translate(0, -offsetY);
                }
            } else {
                // Nothing is drawn this frame; the static flag tells other code that the layout
                // was empty.
                emptyLayout = true;
            }
            break;
        case 15:
            graphics.setColor(Resources.colors[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            // minimap along the top of the screen
            try {
                int length = this.mapEntries.length;
                // The view keeps the player a quarter of the visible width state[15] from its left
                // edge and is clamped to the level width state[8]. Example: x 100 and width 200
                // give 50..250; with state[8] at 240 this becomes 40..240.
                int viewStart = (this.state[10] >> 8) - (this.state[15] / 4);
                if (viewStart < 0) {
                    viewStart = 0;
                }
                int viewEnd = viewStart + this.state[15];
                if (viewEnd > this.state[8]) {
                    viewEnd = this.state[8];
                    viewStart = viewEnd - this.state[15];
                }
                int totalWidth = 0;
                for (int image = 0; image < this.state[115]; image++) {
                    totalWidth += this.mapImages[image].getWidth();
                }
                // The strip images together stand for the whole level width, so they scroll in
                // proportion to viewStart. Example: images totalling 416 pixels, state[8] 1600 and
                // viewStart 400 give imageX -104.
                int imageX = -viewStart * totalWidth / this.state[8];
                int imageIndex = 0;
                while (imageX + this.mapImages[imageIndex].getWidth() < 0) {
                    imageX += this.mapImages[imageIndex].getWidth();
                    imageIndex++;
                }
                while (imageX < 208) {
                    graphics.drawImage(this.mapImages[imageIndex], imageX, 3, 20);
                    imageX += this.mapImages[imageIndex].getWidth();
                    imageIndex++;
                }
                if (this.mapEntries[this.state[112]][1] < viewStart) {
                    while (this.state[112] < length && this.mapEntries[this.state[112]][1] < viewStart) {
                        this.state[112] = this.state[112] + 1;
                    }
                } else if (this.mapEntries[this.state[112]][1] > viewStart) {
                    while (this.state[112] - 1 > 0 && this.mapEntries[this.state[112] - 1][1] > viewStart) {
                        this.state[112] = this.state[112] - 1;
                    }
                }
                // state[112] is a cursor kept across frames. The walks above move it to the first
                // entry whose x (index 1) is not before viewStart, so this scan touches only
                // entries inside the view. This relies on mapEntries being sorted by index 1
                // ascending.
                for (int entry = this.state[112]; entry < length && this.mapEntries[entry][1] < viewEnd; entry++) {
                    if (this.mapEntries[entry][3] != -1 && (this.objectDefs[this.mapEntries[entry][0]].props[0] == 1 || this.objectDefs[this.mapEntries[entry][0]].props[0] == 7)) {
                        // state[216 + definition index] holds the live object for that definition.
                        // A mark is drawn only for definitions whose props[0] is 1 or 7, for
                        // entries whose index 3 is not -1, and for objects with a positive size
                        // and a non-negative colour index.
                        int objectIndex = this.state[216 + this.mapEntries[entry][0]];
                        int markWidth = this.objects[objectIndex].props[8];
                        int markHeight = this.objects[objectIndex].props[9];
                        int markColor = this.objects[objectIndex].props[10];
                        if (markWidth > 0 && markHeight > 0 && markColor >= 0) {
                            int relativeX = this.mapEntries[entry][1] - viewStart;
                            int entryY = this.mapEntries[entry][2];
                            // Marks map the visible x range onto the 208-pixel strip and the level
                            // height state[9] onto 26 pixels. Example: relativeX 100 in a 200-wide
                            // view gives x 104; y 120 with state[9] at 240 gives 13.
                            int markX = (relativeX * 208) / (viewEnd - viewStart);
                            int markY = (entryY * 26) / this.state[9];
                            // props[6] picks the reference point of the mark: 0 centre, 2 top
                            // centre, 3 top right, 4 middle left, 5 middle right, 6 bottom left, 7
                            // bottom centre, 8 bottom right. Any other value leaves it at the top
                            // left.
                            switch (this.objects[objectIndex].props[6]) {
                            case 0:
                                markX -= markWidth / 2;
                                markY -= markHeight / 2;
                                break;
                            case 2:
                                markX -= markWidth / 2;
                                break;
                            case 3:
                                markX -= markWidth;
                                break;
                            case 4:
                                markY -= markHeight / 2;
                                break;
                            case 5:
                                markX -= markWidth;
                                markY -= markHeight / 2;
                                break;
                            case 6:
                                markY -= markHeight;
                                break;
                            case 7:
                                markX -= markWidth / 2;
                                markY -= markHeight;
                                break;
                            case 8:
                                markX -= markWidth;
                                markY -= markHeight;
                                break;
                            }
                            int drawY = markY + 3;
                            graphics.setColor(Resources.colors[markColor]);
                            graphics.fillRect(markX, drawY, markWidth, markHeight);
                        }
                    }
                }
                // The panel goes over the marks and under the player icon.
                Resources.drawPanel(graphics, 5, -2, 0, 210, 31);
                int playerX = (this.objects[this.state[248]].x >> 8) - viewStart;
                int playerY = this.objects[this.state[248]].y >> 8;
                int playerMapX = (playerX * 208) / (viewEnd - viewStart);
                int playerMapY = (playerY * 26) / this.state[9];
                int iconX = playerMapX - (Resources.spriteWidth(244) / 2);
                int iconY = playerMapY - (Resources.spriteHeight(244) / 2);
                iconY += 3;
                // The clamps keep the player icon within the minimap strip even when its position
                // falls outside the view.
                if (iconY < 4) {
                    iconY = 5;
                }
                if (iconX < 0) {
                    iconX = 5;
                }
                if (iconX > 210) {
                    iconX = 207;
                }
                if (iconY > 26) {
                    iconY = 26;
                }
                Resources.drawSprite(graphics, 244, iconX, iconY);
                Resources.drawSprite(graphics, 16, 4, 33);
                int counterX = 4 + (Resources.spriteWidth(16) + 4);
                Resources.drawText(graphics, this.state[106], this.state[49] + " / " + Constants.values[86 + Constants.values[42]], counterX, 33, 20);
                // Space is reserved for "000 / 000" instead of the actual counter, so the icons
                // after it keep their place as the digits change.
                int textWidth = counterX + (Resources.textWidth(this.state[106], "000 / 000") + 4);
                int nextX;
                // Shown while the timer is positive. Above 2000 it stays solid; otherwise it
                // blinks with a period of 500, visible during the first 250. Example: 1800 % 500
                // is 300, so it is hidden this frame.
                if (this.state[37] > 0 && (this.state[37] > 2000 || this.state[37] % 500 < 250)) {
                    Resources.drawSprite(graphics, 18, textWidth, 33);
                    int weaponX = textWidth + (Resources.spriteWidth(18) + 1);
                    switch (this.state[19]) {
                    case 3:
                        Resources.drawSprite(graphics, 411 + this.state[64], weaponX, 33);
                        break;
                    case 4:
                        Resources.drawSprite(graphics, 414 + this.state[64], weaponX, 33);
                        break;
                    default:
                        Resources.drawSprite(graphics, 408 + this.state[64], weaponX, 33);
                        break;
                    }
                    nextX = weaponX + (Resources.spriteWidth(414) + 4);
                } else {
                    // Advances by the same width as the drawn branch, so the next icon does not
                    // jump while this one blinks.
                    nextX = textWidth + (Resources.spriteWidth(18) + 1 + Resources.spriteWidth(414) + 4);
                }
                if (this.state[38] > 0 && (this.state[38] > 2000 || this.state[38] % 500 < 250)) {
                    Resources.drawSprite(graphics, 245 + this.state[68], nextX, 33);
                }
                int soundIconX = 204 - Resources.spriteWidth(250);
                if (Constants.values[19] != 0) {
                    Resources.drawSprite(graphics, 250, soundIconX, 33);
                }
                int vibraIconX = soundIconX - (1 + Resources.spriteWidth(249));
                if (Constants.values[17] != 0 || Constants.values[18] != 0) {
                    Resources.drawSprite(graphics, 249, vibraIconX, 33);
                }
            } catch (Exception e) {
            }
            if (this.state[109] >= 0) {
                int bannerX = (208 - Resources.spriteWidth(448)) / 2;
                int bannerY = this.state[109] - (Resources.spriteHeight(448) / 2);
                // state[110] picks the banner frame; from 7 upward the first frame, 448, is shown.
                if (this.state[110] >= 6 + 1) {
                    Resources.drawSprite(graphics, 448, bannerX, bannerY);
                    break;
                } else {
                    Resources.drawSprite(graphics, 448 + this.state[110], bannerX, bannerY);
                    break;
                }
            }
            break;
        case 19:
            graphics.setColor(Resources.colors[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            break;
        case 23:
            graphics.setColor(Resources.colors[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            if (this.state[1] != 0) {
                Resources.drawPanel(graphics, 9, this.state[60], this.state[61], this.state[62], this.state[63]);
                int titleX = this.state[60] + 8;
                int titleY = (this.state[61] + 8) + (Resources.fontHeight(2) / 2);
                Resources.drawText(graphics, 2, Resources.texts[13], titleX, titleY, 6);
                int starX = (this.state[60] + this.state[62]) - 8 - Resources.spriteWidth(18);
                int starY = titleY - (Resources.spriteHeight(18) / 2);
                Resources.drawSprite(graphics, 18, starX, starY);
                // Five copies of sprite 18, each 2 pixels further left, form an overlapped stack.
                starX -= 2;
                Resources.drawSprite(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawSprite(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawSprite(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawSprite(graphics, 18, starX, starY);
                int listX = this.state[60] + 8;
                int listY = (this.state[61] + 12) + Resources.fontHeight(2);
                // Sized for state[100] rows of 4 pixels plus the font height each, plus 4 pixels
                // of padding. The loop below starts 2 pixels inside the panel.
                Resources.drawPanel(graphics, 6, listX, listY, this.state[62] - 16, (this.state[100] * (4 + Resources.fontHeight(1))) + 4);
                listY += 2;
                for (int row = 0; row < this.state[100]; row++) {
                    int rowY = listY + (2 + (Resources.fontHeight(1) / 2));
                    int rankX = this.state[60] + 8 + 4;
                    // Rows are read from labels2 starting at the scroll offset state[75]. row +
                    // state[75] must stay below 22, the length of labels2.
                    Resources.drawText(graphics, 0, this.labels2[row + this.state[75]][0], rankX, rowY, 6);
                    Resources.drawText(graphics, 0, this.labels2[row + this.state[75]][1], this.state[60] + 12 + 4 + this.state[124], rowY, 6);
                    Resources.drawText(graphics, 1, this.labels2[row + this.state[75]][2], ((this.state[60] + this.state[62]) - 8) - 4, rowY, 10);
                    listY = rowY + (2 + (Resources.fontHeight(1) / 2));
                    if (row < this.state[100] - 1) {
                        graphics.setColor(13290186);
                        graphics.drawLine(this.state[60] + 8 + 2, listY, ((this.state[60] + this.state[62]) - 8) - 2, listY);
                    }
                }
                if (this.state[100] != this.state[99]) {
                    // The bar position is a percentage of the scroll range, and the check above
                    // keeps the divisor non-zero. Example: 10 rows with 4 visible and first
                    // visible row 3 gives 100*3/6 = 50.
                    Resources.drawBar(graphics, 208 - (this.state[60] / 2), this.state[61], this.state[63], 100 * this.state[75] / (this.state[99] - this.state[100]));
                }
                int countX = (208 - Resources.spriteWidth(18) - 4 - Resources.textWidth(this.state[106], "x" + Constants.values[41])) / 2;
                int countY = this.state[61] / 2;
                Resources.drawSprite(graphics, 18, countX, countY - (Resources.spriteHeight(18) / 2));
                Resources.drawText(graphics, this.state[106], "x" + Constants.values[41], countX + (Resources.spriteWidth(18) + 4), countY, 6);
                break;
            }
            break;
        case 24:
            graphics.setColor(Resources.colors[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            if (this.state[1] != 0) {
                Resources.drawPanel(graphics, 9, this.state[60], this.state[61], this.state[62], this.state[63]);
                int titleX = this.state[60] + 8;
                int titleY = (this.state[61] + 8) + (Resources.fontHeight(2) / 2);
                Resources.drawText(graphics, 2, Resources.texts[37], titleX, titleY - 1, 6);
                int countTextX = titleX + (4 + Resources.textWidth(2, Resources.texts[37]));
                // When the first row holds Resources.texts[78], the count reads x0 instead of
                // itemCount.
                if (Resources.texts[78].equals(this.labels2[0][0])) {
                    Resources.drawText(graphics, 1, "x0", countTextX, titleY, 6);
                } else {
                    Resources.drawText(graphics, 1, "x" + this.itemCount, countTextX, titleY, 6);
                }
                Resources.drawSprite(graphics, 407, ((this.state[60] + this.state[62]) - 8) - Resources.spriteWidth(407), (titleY - (Resources.spriteHeight(407) / 2)) - 2);
                int listX = this.state[60] + 8;
                int listY = titleY + (Resources.fontHeight(2) / 2 + 4);
                Resources.drawPanel(graphics, 6, listX, listY, this.state[62] - 16, (this.state[100] * (4 + Resources.fontHeight(1))) + 4);
                listY += 2;
                for (int row = 0; row < this.state[100]; row++) {
                    int rowY = listY + (2 + (Resources.fontHeight(1) / 2));
                    int nameX = this.state[60] + 8 + 6;
                    Resources.drawText(graphics, 0, this.labels2[row + this.state[75]][0], nameX, rowY, 6);
                    int valueX = (this.state[60] + this.state[62]) - 8 - 6;
                    Resources.drawText(graphics, 1, this.labels2[row + this.state[75]][1], valueX, rowY, 10);
                    listY = rowY + (2 + (Resources.fontHeight(1) / 2));
                    if (row < this.state[100] - 1) {
                        graphics.setColor(13290186);
                        graphics.drawLine(this.state[60] + 8 + 2, listY, ((this.state[60] + this.state[62]) - 8) - 2, listY);
                    }
                }
                if (this.state[100] != this.state[99]) {
                    Resources.drawBar(graphics, 208 - (this.state[60] / 2), this.state[61], this.state[63], 100 * this.state[75] / (this.state[99] - this.state[100]));
                }
                int countX = (208 - Resources.spriteWidth(18) - 4 - Resources.textWidth(this.state[106], "x" + Constants.values[41])) / 2;
                int countY = this.state[61] / 2;
                Resources.drawSprite(graphics, 18, countX, countY - (Resources.spriteHeight(18) / 2));
                Resources.drawText(graphics, this.state[106], "x" + Constants.values[41], countX + (Resources.spriteWidth(18) + 4), countY, 6);
                break;
            }
            break;
        default:
            break;
        }
        // The overlays are drawn after every mode, including unlisted ones, but only while
        // state[4] is 0. Either one may be absent.
        if (this.state[4] == 0) {
            if (this.textLabel != null) {
                this.textLabel.paint(graphics);
            }
            if (this.camera != null) {
                this.camera.paint(graphics);
            }
        }
        } catch (Exception e2) {
        }
    }
}
