/*
 * Models every on-screen object the same way: the player, enemies, the boss, trigger zones,
 * pickups, projectiles and popups. Each has a 24.8 fixed-point position, a SeedAnimation sprite,
 * and a category and kind that select its behaviour. Each tick, updateState first applies
 * velocity, acceleration and the fall-speed clamp, then runs the category's logic. That logic
 * includes the player's input state machine (curKind, nextKind and queueKind), enemy and boss AI,
 * and damage exchange through tryAttack (this actor is hit) and strike (the player is hit).
 * setAnimation loads a kind's motion from the sprite tables, move steps the actor through tile
 * collisions with checkWallX and checkWallY, and draw renders and then advances the frame. Static
 * fields hold state shared by all instances: the combo buffer, the beam endpoints, a shared timer,
 * the shared effect actors and the last built actor in scratch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Supplies per-kind frame lists, frame durations, bounding slots and motion offsets. Only
     * setAnimation checks it for null; advanceFrame, getFrameBox and updateBounds dereference it
     * directly, so an actor needs a sprite before it is stepped or hit-tested.
     */
    public SeedAnimation sprite;
    /**
     * Set in three ways. spawnChild with kind 0 stores the spawner here on the child. An enemy
     * stores the child that spawnChild returns and waits in kinds 4, 10 and 17 for this to become
     * null. The player stores the category 5 kind 23 actor it enters.
     */
    public Actor owner;
    /**
     * Positions are pixels shifted left by 8, so posX >> 8 is a pixel and (posX >> 8) / 16 is a
     * tile column. For example, 25600 is 100 px, in column 6.
     */
    public int posX, posY;
    /**
     * Beam start and end for the boss's kind 5 attack. They are static so that draw can render the
     * same line that updateState tests against the player.
     */
    private static int aimStartX, aimStartY;

    public boolean[] flags; // 0=水平翻转 1=垂直翻转 3=启用
    /**
     * Body box in pixels relative to the position, ordered left, top, right, bottom. updateBounds
     * fills it from frameSlots entries 0-3 and mirrors left and right when flags[0] is set. Walls,
     * ledges, pushing and overlap tests all use it.
     */
    private int[] bounds;
    /**
     * Attack box from frameSlots entries 4-7, laid out like bounds. getFrameBox refreshes it on
     * each call, so code that reads frameBox directly must call getFrameBox first.
     */
    private int[] frameBox;

    /**
     * Four bytes from the level record, copied for category 2 zones and category 5 kinds 21 and
     * 23. A zone reads params[0] as the event group and params[1]-[3] as arguments; kind 21 uses
     * params[0] as the upward launch speed in pixels.
     */
    public byte[] params;
    /**
     * Part id currently drawn and used for box lookups. -1 stops advanceFrame and leaves the boxes
     * at their last values.
     */
    public int frame;
    /**
     * Counts ticks on the current frame. advanceFrame moves on when it reaches that frame's
     * duration from getPartValue.
     */
    private int frameTicks;
    /**
     * Indexes the sprite's per-kind tables and also picks the branch of each category's behaviour
     * switch, so one value drives both animation and logic.
     */
    public int kind;
    /**
     * Static, so a single buffered combo step exists for all actors. resetStatics sets it to -1,
     * which means nothing is buffered.
     */
    private static int pendingKind; // 连招中预约的下一个动作

    /**
     * Position within the kind's part list, 0 to partCounts[kind] - 1.
     */
    private int frameIndex;
    /**
     * Latched true when the part list wraps or holds at its end. It stays true until the next
     * setAnimation, so every later tick still sees the animation as finished.
     */
    private boolean frameEnded;

    /**
     * When set, reaching the end holds the last frame instead of looping back to frame 0. The
     * falling and jumping kinds use it.
     */
    private boolean pingPong;
    /**
     * -1 after reset, which makes updateState return false and so disables all behaviour.
     */
    public int category;
    public int velX, velY;
    /**
     * Used only by category 8 popups: their position changes only on ticks when velY differs from
     * this, and then it is updated.
     */
    private int prevVelY;
    private int accelX;
    private int accelY;
    private static int cooldown;
    /**
     * move sets all four to -1, and checkWallX or checkWallY stores the tile type found. Player
     * logic treats bottomHit below 2 as standing on nothing and switches to the falling kind 9.
     */
    private int topHit, bottomHit, leftHit, rightHit; // 碰撞瓦片
    /**
     * Per-actor counter shared by many states: hold-to-walk, AI delays and the every-other-tick
     * move of category 18. Each state resets it when it uses the count.
     */
    private int waitTicks;
    public int animId;
    /**
     * Static, so all category 3 enemies and the boss count down the same value. The patrol walk,
     * the spread-shot duration, the beam sweep and rest periods all set and read it.
     */
    private static int timer;
    private static int aimEndX, aimEndY;

    /**
     * Vertical bob in pixels of the marker drawn over a category 1 actor; bobTick drives the
     * cycle.
     */
    private int bobOffset = 0;
    private int bobTick = 0;
    /**
     * distance is compared with range in isOnScreen.
     */
    private int distance = 10;
    /**
     * Largest distance value for which isOnScreen still runs its box test. loadFromBytes raises it
     * to 2 for some categories and kinds so they stay active farther from the camera.
     */
    private int range = 1;
    // 攻击数值
    private int damage;

    /**
     * Bit set read through setFlag, clearFlag and hasFlag. On the player, 8 is set by strike and
     * blocks further hits until a recovery kind clears it, and 32 marks death. Enemies and the
     * boss use 1, 2, 4 and 16 as steps of their AI.
     */
    private int actionFlags;
    /**
     * Boss phase inside kind 0, and the coin sequence (100 and up) for category 5 pickups.
     */
    private int subState;
    private int subTimer;
    /**
     * Screen-relative pixel position for pickups flying to the HUD; initSpawn seeds relX with 1000
     * for category 5.
     */
    private int relX, relY;
    /**
     * GameState.tickCount when loaded from level data, or -1 for actors built at run time. draw
     * and the coin homing radius test for -1.
     */
    private int spawnTick;
    private int popupValue;
    /**
     * For type 0, popupOffset also selects which stat the reward raises and which icon frame is
     * drawn.
     */
    private int popupType; // 0=属性 1=资源 2=生命
    private int popupOffset;
    /**
     * Holds the actor most recently built by initSpawn or create. Callers change its fields right
     * after spawn returns, before another spawn overwrites it.
     */
    public static Actor scratch;
    /**
     * Set for category 3. It swaps which side move and checkWallX test first and which way
     * checkWallX pushes the actor out of a wall.
     */
    private boolean reversed;
    /**
     * Debounce for the save point: the prompt opens once per overlap and re-arms only after the
     * player leaves.
     */
    public static boolean grabbed;
    /**
     * curKind is the player's kind at the start of its tick and nextKind the kind requested for
     * the end of it. Both are static, so queueKind called on the player from any actor changes the
     * player's next kind.
     */
    public static int curKind;
    public static int nextKind;
    /**
     * Set to ±44 and -34 each player tick according to facing; resetStatics restores 0 and -24.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * 位移标记
     */
    public static boolean moved;
    /**
     * Counts player ticks spent in kind 0. The 60th queues the idle kind 5.
     */
    public static int waitCounter;
    // 共享效果动画
    public static Actor warnFx;
    public static Actor shieldFx;
    public static Actor burnFx;
    public static Actor healFx;
    // 连招表：前半为动作序列，后半为对应按键
    private static int[] chainKinds = {17, 18, 19, 3, 65568, 65568, 65568};

    /**
     * Input flag for the branch used while a dialog or save prompt is open. releaseFire clears it.
     */
    public static boolean fireHeld = false;
    /**
     * Eight values. stats[0] is subtracted from incoming damage, [1] is the attack base, [4] and
     * [5] are the random damage range, [6] is current health, [7] is the health cap and [2] scales
     * the kill reward.
     */
    public int[] stats;
    /**
     * Holds the player's stats while a stage is reloaded: swapStats(true) copies out and
     * swapStats(false) copies back.
     */
    private static int[] statsBackup = new int[8];
    /**
     * Upper limits per stats index that setStats (add mode) and addStat apply; those methods also
     * cap index 6 at stats[7].
     */
    public static final int[] statCaps = {999, 999, 99999, 99, 500, 999, 999, 999};
    private static int[] presetDefault = {10, 10, 0, 1, 1, 10, 100, 100};
    private static int[] presetLow = {5, 15, 10, 1, 2, 10, 100, 100};
    private static int[] presetMid = {10, 20, 15, 1, 5, 15, 100, 100};
    private static int[] presetHigh = {15, 25, 20, 1, 10, 20, 200, 200};
    private static int[] presetElite = {20, 30, 25, 1, 10, 25, 250, 250};
    private static int[] presetBoss = {25, 35, 30, 1, 20, 25, 300, 300};
    private static int[] presetFinal = {30, 40, 35, 1, 20, 30, 400, 400};
    /**
     * Category 3 enemy stats by GameState.stage[0], so stage values 0-5 are the valid range here.
     */
    public static final int[][] presetTable = {
        presetLow, presetMid, presetHigh, presetElite, presetBoss, presetFinal
    };
    private static int[] presetCategory15 = {15, 20, 150, 1, 5, 15, 2000, 2000};
    private static int[] presetNormal = {10, 20, 100, 1, 5, 15, 1000, 1000};
    private static int[] presetStrong = {30, 30, 200, 1, 10, 25, 1500, 1500};
    private static int[] presetVeryStrong = {40, 40, 250, 1, 15, 35, 2000, 2000};
    private static int[] presetRare = {50, 50, 0, 1, 25, 45, 2500, 2500};
    /**
     * Boss stats by GameState.stage[0]; seven rows, one more than presetTable.
     */
    private static int[][] presetRows = {presetNormal, presetNormal, presetRare, presetStrong, presetVeryStrong, presetNormal, presetNormal};
    /**
     * Bonus for the player's attack kind in calcDamage: 17→0, 18→1, 19→2, 3→3, 4→4, 10→5.
     */
    private static int[] kindBonus = {2, 5, 9, 15, 1, 10};
    /**
     * levelBonus, levelDamage and levelExtra are all indexed by GameState.stage[0] and have seven
     * entries each.
     */
    private static int[] levelBonus = {7, 12, 20, 26, 32, 40, 0};
    private static int[] levelDamage = {5, 8, 12, 14, 16, 20, 0};
    private static int[] levelExtra = {0, 1, 2, 3, 4, 5, 0};
    /**
     * Number of beam sweeps left in the boss's current beam attack; set to 3 when the attack
     * starts.
     */
    private static int roundsLeft;
    /**
     * True while the boss battle track plays. It is set when a boss first updates and cleared when
     * a boss dies and the level track resumes.
     */
    private static boolean battleMusicOn;
    /**
     * animFiles and seedFiles are indexed by the id passed to setMonsterOverlay, which only loads
     * for ids 2-5.
     */
    private static String[] animFiles = {"", "", "/anim/a21.bin", "/anim/a22.bin", "/anim/a22.bin", "/anim/a23.bin"};
    private static String[] seedFiles = {"", "", "/anim/MonsterEvil.seed", "/anim/MonsterGod.seed", "/anim/MonsterGod.seed", "/anim/MonsterSea.seed"};
    private static SeedAnimation monsterOverlay;
    /**
     * Edge detection for zones: triggered fires an event once, and armed is cleared after firing
     * and set again only when the player is outside the zone.
     */
    public boolean triggered = true;
    public boolean armed = true;
    /**
     * Four bytes for category 1 actors, handed to the task runner and dialog script. [0] == 1
     * shows a marker, [2] picks its icon, and all four are set to -1 to stop the marker.
     */
    private byte[] triggerData;

    // 角色方法区
    public Actor() {
        // Only flags and bounds exist from the start; stats, params, frameBox and triggerData are
        // allocated as each category needs them.
        this.flags = new boolean[4];
        this.bounds = new int[4];
    }

    /**
     * Drops the arrays so the object holds no buffers. The actor cannot be updated or drawn
     * afterwards, because those paths index flags and bounds.
     */
    public final void kill() {
        this.flags = null;
        this.params = null;
        this.bounds = null;
        this.frameBox = null;
        this.stats = null;
        this.triggerData = null;
    }

    /**
     * Returns the actor to an inactive state (category -1). Sprite, owner, flags, stats, params
     * and the box arrays keep their contents for reuse.
     */
    public final void reset() {
        this.frameEnded = false;
        this.category = -1;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.frame = 0;
        this.frameTicks = 0;
        this.kind = 0;
        this.frameIndex = 0;
        this.waitTicks = 0;
        this.actionFlags = 0;
        this.popupValue = 0;
        this.popupType = 0;
        this.popupOffset = 0;
    }

    /**
     * Record layout from offset: 2 skipped bytes, category, kind, flag bits, 1 skipped byte, x
     * short, y short, 8 skipped bytes, then the 4 param bytes. Pixel coordinates become fixed
     * point through << 8.
     */
    public final void loadFromBytes(byte[] data, int offset) {
        this.spawnTick = GameState.tickCount;
        offset += 2;
        this.category = data[offset++];
        // Looked up before setAnimation, which does nothing while sprite is null.
        this.sprite = GameState.findAnim(this.category, GameState.anims);
        this.kind = data[offset++];
        byte flagBits = data[offset++];
        this.flags[0] = (flagBits & 1) != 0;
        this.flags[1] = (flagBits & 2) != 0;
        this.flags[2] = (flagBits & 4) != 0;
        this.flags[3] = (flagBits & 8) != 0;
        offset++;
        this.posX = DataStore.readShort(data, offset) << 8;
        offset += 2;
        this.posY = DataStore.readShort(data, offset) << 8;
        offset += 2;
        offset += 8;
        if (this.category == 2 || this.category == 5 && (this.kind == 23 || this.kind == 21)) {
            if (this.params == null) {
                this.params = new byte[4];
            }

            for (int index = 0; index < 4; ++index) {
                this.params[index] = 0;
            }

            System.arraycopy(data, offset, this.params, 0, 4);
        }

        // Mode 1 also loads the kind's initial velocity and acceleration from the sprite tables.
        this.setAnimation(this.kind, 1);
        Actor self = this;
        // Only these categories take and deal damage, so only they get stats. A reused actor keeps
        // its arrays because of the null check.
        if ((category == 0 || self.category == 3 || self.category == 15 || self.category == 4)
                && self.stats == null) {
            self.stats = new int[8];
            self.frameBox = new int[4];
        }

        if (self.category == 1 && self.triggerData == null) {
            self.triggerData = new byte[4];

            for (int index = 0; index < 4; ++index) {
                self.triggerData[index] = 0;
            }
        }

        self.reversed = false;
        self.animId = 101;
        switch (self.category) {
            case 0: // 英雄
                self.animId = 201;
                // On a fresh load the player takes either the saved game or presetDefault. Upgrade
                // 0 quadruples stats[0] (<<= 2). Otherwise the stats carried from the previous
                // stage are copied back from statsBackup.
                if (GameState.loadPending) {
                    if (GameState.saveExists) {
                        GameState.syncSave(false);
                        GameState.restoreSave(true);
                        DataStore.loadGame();
                    } else {
                        self.setStats(0, 10, false, presetDefault);
                        GameState.restoreSave(false);
                        if (GameState.upgradeEnabled[0]) {
                            self.stats[0] <<= 2;
                        }
                    }

                    GameState.restoreSave(false);
                    GameState.loadPending = false;
                } else {
                    swapStats(false, GameState.player);
                }
                if (GameState.upgradeEnabled[3]) {
                    GameState.gauge = 100;
                }
                break;
            case 1:
                self.animId = 104;
                break;
            case 3:
                self.reversed = true;
                timer = 15;
                self.animId = 110;
                // Ground enemies get the preset for the current stage and use reversed wall
                // handling.
                self.setStats(0, 10, false, presetTable[GameState.stage[0]]);
                break;
            case 4: // Boss
                self.animId = 312;
                self.setStats(0, 10, false, presetRows[GameState.stage[0]]);
                break;
            case 5:
                if (self.kind != 21 && self.kind != 13) {
                    break;
                }
                self.animId = 104;
                break;
            case 13:
                self.animId = -1;
                if (self.flags[2]) {
                    self.animId = 301;
                }
                break;
            case 15:
                self.setStats(0, 10, false, presetCategory15);
                break;
            case 16:
                self.animId = 1;
                if (self.kind == 5) {
                    self.animId = 10;
                } else if (self.kind == 0) {
                    self.range = 2;
                }
                if (self.flags[2]) {
                    self.animId = 310;
                }
                break;
            case 17:
                self.animId = 1;
                if (self.flags[2]) {
                    self.animId = 310;
                }
                break;
            case 18:
            case 26:
            case 27:
            case 28:
            case 29:
                self.animId = 102;
                if (self.category == 18) {
                    self.setVelocityX(0);
                    self.animId = 104;
                    if (self.kind == 8 || self.kind == 9) {
                        self.range = 2;
                    }
                } else if (self.category == 26) {
                    if (self.kind == 0 || self.kind == 6 || self.kind == 3) {
                        self.range = 2;
                    }
                } else if (self.category == 29) {
                    if (self.kind == 1) {
                        self.animId = 101;
                    }
                } else if (self.category == 28) {
                    if (self.kind == 0) {
                        self.animId = 97;
                        self.range = 2;
                    } else if (self.kind == 6 || self.kind == 1 || self.kind == 7 || self.kind == 3) {
                        self.range = 2;
                    }
                }

                if (self.flags[2]) {
                    self.animId = 310;
                    if (self.category == 28 && self.kind == 8) {
                        ++self.animId;
                    }
                }
        }

        // Advances the shared counter so the next loaded actor records a different spawnTick.
        ++GameState.tickCount;
    }

    /**
     * Returns the frame to draw, or -1 when frozen (loading screen busy, no animation, or negative
     * tick count). With a frame duration of 3, the first two calls return the same frame and the
     * third moves to the next one and resets frameTicks. On wrap it loops to 0, or with pingPong
     * stays on the last frame, and latches frameEnded.
     */
    private int advanceFrame() {
        if (LoadingScreen.busy) {
            return -1;
        } else if (frame == -1) {
            return -1;
        } else if (frameTicks < 0) {
            return -1;
        } else {
            ++frameTicks;
            if (frameTicks < this.sprite.getPartValue(this.kind, frameIndex)) {
                return frame;
            } else {
                ++frameIndex;
                if (frameIndex >= this.sprite.partCounts[this.kind]) {
                    if (pingPong) {
                        --frameIndex;
                    } else {
                        frameIndex = 0;
                    }

                    frameEnded = true;
                }

                frame = this.sprite.getPartId(this.kind, frameIndex);
                // Only the player in kind 7 re-reads its body box every frame. Other actors keep
                // the box of the first frame of the kind until setAnimation or a facing change.
                if (category == 0 && kind == 7) {
                    this.updateBounds();
                }

                frameTicks = 0;
                return frame;
            }
        }
    }

    /**
     * Ignores both arguments and plays kind 9 without loading motion.
     */
    public final void startRest(int unused1, int unused2) {
        this.setAnimation(9, 0);
    }

    /**
     * Restarts the animation at frame 0 and recomputes bounds. With bit 1 of mode set, it loads
     * motion from the sprite: each bit of partFlags[kind] (1, 2, 4, 8) copies one of the four
     * partOffsets (velX, velY, accelX, accelY), negated when the matching flip flag is set.
     * Unflagged values keep their current value; a zero flag byte clears all four. With mode 0,
     * motion is left untouched. Kind -1 hides the actor.
     */
    public final void setAnimation(int newKind, int mode) {
        if (this.sprite == null) {
            return;
        }

        frameEnded = false;
        this.kind = newKind;
        if (this.kind == -1) {
            frame = -1;
            frameIndex = -1;
            this.updateBounds();
            return;
        }

        frameIndex = 0;
        frameTicks = 0;
        frame = this.sprite.getPartId(this.kind, frameIndex);
        pingPong = false;
        this.updateBounds();
        if ((mode & 1) <= 0) {
            return;
        }

        byte kindFlags;
        if ((kindFlags = this.sprite.partFlags[this.kind]) == 0) {
            velX = 0;
            velY = 0;
            accelX = 0;
            accelY = 0;
            return;
        }

        if ((kindFlags & 1) != 0) {
            velX = this.sprite.partOffsets[this.kind << 2];
            if (flags[0]) {
                velX = -velX;
            }

            // In hero mode, category 3 moves horizontally only in kinds 7 and 14, at the speed
            // WAVE_LEVELS gives for the current wave.
            if (GameState.heroMode && category == 3) {
                if (this.kind != 7 && this.kind != 14) {
                    velX = 0;
                } else {
                    velX = GameState.WAVE_LEVELS[GameState.wave] << 8;
                }
            }
        }

        if ((kindFlags & 2) != 0) {
            velY = this.sprite.partOffsets[(this.kind << 2) + 1];
            if (flags[1]) {
                velY = -velY;
            }
        }

        if ((kindFlags & 4) != 0) {
            accelX = this.sprite.partOffsets[(this.kind << 2) + 2];
            if (flags[0]) {
                accelX = -accelX;
            }
        }

        if ((kindFlags & 8) != 0) {
            accelY = this.sprite.partOffsets[(this.kind << 2) + 3];
            if (flags[1]) {
                accelY = -accelY;
            }
        }
    }

    /**
     * Advances the animation without drawing; game state 1 freezes it.
     */
    public final void step() {
        if (GameState.state != 1) {
            this.advanceFrame();
        }
    }

    /**
     * Nothing is drawn when flags[3] is false or for category 2. Category 5 actors built at run
     * time (spawnTick -1) stay hidden until flags[2] is set; beginPickup clears it and subState 106
     * sets it again.
     */
    public final void draw(int camX, int camY, Graphics gfx) {
        if (!flags[3] || category == 2) {
            return;
        }
        if (category == 5 && !flags[2] && spawnTick < 0) {
            return;
        }
        // Converts fixed-point world position to screen pixels relative to the camera.
        int screenX = (posX >> 8) - camX;
        int screenY = (posY >> 8) - camY;
        if (category == 8) {
            int baseX = screenX;
            // Numeric popup: kind 4 shows damage and kind 8 shows popupValue, one digit part (9 +
            // digit) per character, 10 px apart with a random vertical jitter. For example "25"
            // with the player unflipped is 12 px wide, so it starts 6 px left of screenX. Kind 8
            // also moves the text right by 42, 40 or 32 for types 0, 1 and 2 and draws an icon at
            // the original x.
            if (damage > 0 && kind == 4 || popupValue > 0 && kind == 8) {
                String text = "" + (kind == 4 ? damage : popupValue);
                int textX = screenX - (text.length() * (GameState.player.flags[0] ? 12 : 6) >> 1);
                if (popupValue > 0) {
                    int offset = 42;
                    if (popupType == 1) {
                        offset = 40;
                    } else if (popupType == 2) {
                        offset = 32;
                    }

                    textX += offset;
                }

                for (int index = 0; index < text.length(); ++index) {
                    char digit = text.charAt(index);
                    this.sprite.drawPart(textX + index * 10, screenY + index * GameScreen.randomRange(-2, 2), false, false, Integer.parseInt(String.valueOf(digit)) + 9, gfx);
                }

                if (popupValue > 0) {
                    int frameNo = 50;
                    if (popupType == 1) {
                        frameNo = 51;
                    }

                    if (popupType == 0) {
                        frameNo = 46 + popupOffset;
                    }

                    this.sprite.drawPart(baseX, screenY, false, false, frameNo, gfx);
                }

                return;
            }
        }

        // Category 8 actors with other kinds, and popups whose value is not positive, fall through
        // to the normal sprite draw here.
        if (this.sprite != null) {
            // Draws the player with its upgrade overlays. Shield (upgrade 0) and warn (upgrade 1)
            // go under the body while GameState reports the special motion, and over it otherwise.
            // Burn, slash (player in kinds 17-19) and heal are always drawn on top.
            if (GameState.player == this) {
                boolean hasGuard = false;
                boolean hasTrigger = false;
                if (GameState.upgradeEnabled[1]) {
                    hasGuard = GameState.isSpecialMotion(GameState.player);
                }

                if (GameState.upgradeEnabled[0]) {
                    hasTrigger = GameState.hasSpecialMotion(GameState.player);
                }

                if (hasTrigger) {
                    shieldFx.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }

                if (hasGuard) {
                    warnFx.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }

                this.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                if (!hasGuard && GameState.upgradeEnabled[1]) {
                    warnFx.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }

                if (GameState.upgradeEnabled[2]) {
                    burnFx.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }

                if (!hasTrigger && GameState.upgradeEnabled[0]) {
                    shieldFx.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }

                if (isSpecialKind() && GameState.slashAnim != null) {
                    GameState.slashAnim.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }

                if (GameState.upgradeEnabled[3]) {
                    healFx.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                }
            } else {
                // At stage[0] 2, category 3 in kinds 0-5 and 22 draws only the monster overlay in
                // place of its own. The frame still advances before the return.
                if (GameState.stage[0] == 2 && category == 3 && monsterOverlay != null && (kind >= 0 && kind <= 5 || kind == 22)) {
                    monsterOverlay.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                    if (GameState.state != 1) {
                        this.advanceFrame();
                    }

                    return;
                }

                this.sprite.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                if (category == 3) {
                    if (GameState.heroMode) {
                        byte overlayIndex;
                        if ((overlayIndex = GameState.WAVE_OFFSETS[GameState.wave]) != -1) {
                            GameState.monsterAnims[overlayIndex].drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                        }
                    } else if (monsterOverlay != null) {
                        monsterOverlay.drawPart(screenX, screenY, flags[0], flags[1], frame, gfx);
                    }
                }

                if (category == 4 && kind == 5) {
                    int x1 = (aimStartX >> 8) - GameState.cameraX;
                    int y1 = (aimStartY >> 8) - GameState.cameraY;
                    int x2 = (aimEndX >> 8) - GameState.cameraX;
                    int y2 = (aimEndY >> 8) - GameState.cameraY;
                    GameScreen.currentGraphics.setClip(0, 0, 240, 320);
                    GameScreen.currentGraphics.setColor(16316664);
                    GameScreen.currentGraphics.drawLine(x1, y1, x2, y2);
                    if ((timer & 1) == 0) {
                        GameScreen.currentGraphics.setColor(4767992);
                        GameScreen.currentGraphics.drawLine(x1 - 1, y1, x2 - 1, y2);
                        GameScreen.currentGraphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                    }
                }

                // Boss health bar with width stats[6] * 120 / stats[7]; for example 150 of 300
                // gives 60 px, filled as 59.
                if (category == 4 && !GameState.dialogOpen) {
                    int[] barStats = this.stats;
                    Graphics barG = gfx;
                    gfx.setClip(59, 274, 122, 12);
                    int barWidth = barStats[6] * 120 / barStats[7];
                    barG.setColor(16711680);
                    barG.fillRoundRect(60, 275, barWidth - 1, 10, 10, 10);
                    barG.setColor(6304003);
                    barG.drawRoundRect(60, 275, 119, 9, 10, 10);
                    barG.setColor(0);
                    barG.drawRoundRect(59, 274, 121, 11, 15, 15);
                    barG.setColor(16777215);
                    barG.drawLine(63, 278, 177, 278);
                    barG.setColor(16618901);
                    barG.drawLine(63, 277, 177, 277);
                    barG.drawLine(63, 279, 177, 279);
                }
            }
        }

        // Marker above a category 1 actor, placed at the top of its body box minus the bob. When
        // [2] is 2, [3] is 0 and the kind's clear flag is not -1, all four bytes become -1, so [0]
        // no longer equals 1 and the marker stops.
        if (triggerData != null && triggerData[0] == 1) {
            if (triggerData[2] == 1) {
                GameState.anims[6].drawPart(screenX, screenY + this.getBounds()[1] - bobOffset - 5, false, false, 38, gfx);
            } else if (triggerData[2] == 3) {
                GameState.anims[6].drawPart(screenX, screenY + this.getBounds()[1] - bobOffset - 5, false, false, 39, gfx);
            } else if (triggerData[2] == 2 && triggerData[3] == 0 && StageDialog.clearFlags[kind] != -1) {
                for (int index = 0; index < triggerData.length; ++index) {
                    triggerData[index] = -1;
                }
            }

            // The cycle runs 21 calls (bobTick 0-20). Over the first 8 the offset goes 3, 0, -3,
            // 0, 3, 0, 0, 0, and it then stays 0 until the counter resets.
            if (bobTick < 20) {
                if (bobTick < 8) {
                    if (bobTick % 4 == 0) {
                        bobOffset += 3;
                    } else if (bobTick % 3 == 2) {
                        bobOffset -= 3;
                    } else {
                        bobOffset = 0;
                    }
                }

                ++bobTick;
            } else {
                bobTick = 0;
            }
        }

        // draw advances the frame itself after rendering, so drawing an actor also animates it.
        if (GameState.state != 1) {
            this.advanceFrame();
        }
    }

    /**
     * Asymmetric: this actor's body box against the other's attack box. player.collidesWith(enemy)
     * therefore asks whether the enemy's attack reaches the player.
     */
    private boolean collidesWith(Actor other) {
        return this.overlapsBox(other.posX, other.posY, other.getFrameBox());
    }

    /**
     * box is given relative to (x, y) and is tested against this actor's body; the pixel offset is
     * (x - posX) >> 8. Example: this actor at 100 px with bounds [-8, -32, 8, 0], and a box [-4,
     * -10, 4, 0] at 110 px, gives dx 10. Then 6 ≤ 8 and 14 ≥ -8, so the boxes overlap
     * horizontally. A zero-width box never overlaps.
     */
    public final boolean overlapsBox(int x, int y, int[] box) {
        if (box[0] == box[2]) {
            return false;
        }

        int[] areaBounds = this.getBounds();
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;
        if (dx + box[0] <= areaBounds[2] && dy + box[1] <= areaBounds[3]) {
            if (dx + box[2] >= areaBounds[0] && dy + box[3] >= areaBounds[1]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks at the tile one pixel below the feet and one pixel beyond the body side, checking only
     * the side given by flags[0]. Returns true when that tile's type is below 2, i.e. no floor.
     * For kinds 2 and 8, and kind 15 without flag 2, both sides are checked and the actor is
     * pushed back toward a floored side. For example, leftEdge 37 gives 16 - 5 + 1 = 12 px to the
     * right, and rightEdge 70 gives 6 px to the left.
     */
    private boolean atLedge() {
        int left = posX >> 8;
        int bottom = (posY >> 8) + bounds[3] + 1;
        int leftEdge = left + bounds[0] - 1;
        int rightEdge = left + bounds[2] + 1;
        int leftCol = leftEdge / 16;
        int rightCol = rightEdge / 16;
        int row = bottom / 16;
        byte tileA = 99;
        byte tileB = 99;
        if (!flags[0]) {
            tileA = SceneRenderer.tileTypeAt(leftCol, row);
        } else {
            tileB = SceneRenderer.tileTypeAt(rightCol, row);
        }

        if (kind == 8 || kind == 15 && !hasFlag(2) || kind == 2) {
            tileA = SceneRenderer.tileTypeAt(leftCol, row);
            tileB = SceneRenderer.tileTypeAt(rightCol, row);
            if (tileA < 2) {
                posX += 16 - (leftEdge + 16) % 16 + 1 << 8;
            }

            if (tileB < 2) {
                posX -= rightEdge % 16 << 8;
            }
        }

        if (tileA >= 2 && tileB >= 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Measures the distance from the view centre (camera + 120, + 160) in half-screen units with
     * integer division. An actor 300 px to the right gives 300 / 120 = 2, which passes only when
     * range is 2. Within that, the body must also overlap GameState.viewBounds at the origin.
     */
    public final boolean isOnScreen() {
        int x = posX >> 8;
        int y = posY >> 8;
        int dx = x - (GameState.cameraX + 120);
        int dy = y - (GameState.cameraY + 160);
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        distance = dx / 120 + dy / 160;
        return distance <= range ? this.overlapsBox(0, 0, GameState.viewBounds) : false;
    }

    /**
     * Splits the tick's motion into substeps of under 16 px, so no tile is skipped. For example,
     * velX 10240 (40 px) gives 640 >> 8 = 2, so 3 steps of 3413. A side already touching a wall
     * zeroes the step before moving. A blocked vertical step zeroes velY, and on landing also
     * accelY. Sides with no contact are then probed 1 px outward so the hit fields show what is
     * adjacent. With force set it runs even at zero speed to refresh contacts.
     */
    public final boolean move(boolean force) {
        if (!force && velX == 0 && velY == 0) {
            return false;
        } else {
            int steps = Math.max(Math.abs(velX / 16) >> 8, Math.abs(velY / 16) >> 8) + 1;
            int stepX = velX / steps;
            int stepY = velY / steps;
            topHit = bottomHit = leftHit = rightHit = -1;
            if (!reversed) {
                if (flags[0]) {
                    if (stepX < 0 && checkWallX(-1, false)) {
                        stepX = 0;
                    }

                    if (stepX > 0 && checkWallX(1, false)) {
                        stepX = 0;
                    }
                } else {
                    if (stepX > 0 && checkWallX(1, false)) {
                        stepX = 0;
                    }

                    if (stepX < 0 && checkWallX(-1, false)) {
                        stepX = 0;
                    }
                }
            } else if (!flags[0]) {
                if (stepX < 0 && checkWallX(-1, false)) {
                    stepX = 0;
                }

                if (stepX > 0 && checkWallX(1, false)) {
                    stepX = 0;
                }
            } else {
                if (stepX > 0 && checkWallX(1, false)) {
                    stepX = 0;
                }

                if (stepX < 0 && checkWallX(-1, false)) {
                    stepX = 0;
                }
            }

            for (int s = 0; s < steps; ++s) {
                posX += stepX;
                if (velX != 0) {
                    boolean hitX;
                    if (!reversed) {
                        if (velX > 0) {
                            hitX = checkWallX(1, false);
                        } else {
                            hitX = checkWallX(-1, false);
                        }
                    } else if (velX < 0) {
                        hitX = checkWallX(1, false);
                    } else {
                        hitX = checkWallX(-1, false);
                    }

                    if (hitX) {
                        stepX = 0;
                    }
                }

                posY += stepY;
                if (velY != 0) {
                    boolean hitY;
                    if (velY > 0) {
                        hitY = checkWallY(1, false);
                    } else {
                        hitY = checkWallY(-1, false);
                    }

                    if (hitY) {
                        stepY = 0;
                    }
                }
            }

            if (stepY == 0) {
                if (velY > 0) {
                    accelY = 0;
                }

                velY = 0;
            }

            if (leftHit == -1) {
                checkWallX(-1, true);
            }

            if (rightHit == -1) {
                checkWallX(1, true);
            }

            if (topHit == -1) {
                checkWallY(-1, true);
            }

            if (bottomHit == -1) {
                checkWallY(1, true);
            }

            return true;
        }
    }

    /**
     * Turns the actor and mirrors its horizontal motion and body box; does nothing when the facing
     * already matches.
     */
    private void setFacing(boolean flipped) {
        if (flags[0] == flipped) {
            return;
        }
        flags[0] = flipped;
        velX = -velX;
        accelX = -accelX;
        this.updateBounds();
    }

    /**
     * Allocates and fills bounds on first use when the array was dropped.
     */
    public final int[] getBounds() {
        return bounds == null ? this.updateBounds() : bounds;
    }

    /**
     * Keeps the player out of this actor's body while they are within one body height vertically.
     * The player is moved back to the edge of the body, by at most 6 px (1536) plus its own
     * velocity per tick: 10 px inside gives 2560 > 1536, so it moves 6 px. Any change sets moved.
     */
    private void pushPlayer() {
        int playerXBefore = GameState.player.posX;
        if (Math.abs(posY - GameState.player.posY) > (bounds[3] - bounds[1] << 8)) {
            return;
        }

        int limitX;
        if (posX > GameState.player.posX) {
            limitX = posX + (bounds[0] - GameState.player.getBounds()[2] << 8);
            if (GameState.player.posX > limitX) {
                if (GameState.player.posX - limitX > 1536) {
                    GameState.player.posX -= 1536 + GameState.player.velX;
                } else {
                    GameState.player.posX = limitX;
                }
            }
        } else {
            limitX = posX + (bounds[2] - GameState.player.getBounds()[0] << 8);
            if (GameState.player.posX < limitX) {
                if (limitX - GameState.player.posX > 1536) {
                    GameState.player.posX += 1536 - GameState.player.velX;
                } else {
                    GameState.player.posX = limitX;
                }
            }
        }

        if (playerXBefore != GameState.player.posX) {
            moved = true;
        }
    }

    /**
     * These helpers all compare fixed-point distances to the player; 2048 is 8 px.
     */
    private boolean isCloseX(int limit) {
        return Math.abs(posX - GameState.player.posX) <= limit;
    }

    private int distanceY() {
        return Math.abs(posY - GameState.player.posY);
    }

    private int distanceX() {
        return Math.abs(posX - GameState.player.posX);
    }

    private boolean isAlignedY() {
        return Math.abs(posY - GameState.player.posY) <= 2048;
    }

    /**
     * Probes the column at the body's side (1 px outward when ahead is set) and scans rows from
     * the feet upward. At the first type 3 tile it pushes the actor out of that column and stops.
     * The hit is reported as 4 when the tile above is also 3. (leftEdge + 16) % 16 keeps the
     * remainder non-negative for edges a little left of 0. Returns true for types 3 and up except
     * 6.
     */
    private boolean checkWallX(int dir, boolean ahead) {
        int x = posX >> 8;
        int probe;
        if (dir == -1) {
            probe = x + bounds[0];
            if (ahead) {
                --probe;
            }
        } else {
            probe = x + bounds[2];
            if (ahead) {
                ++probe;
            }
        }

        int col;
        if (probe < 0) {
            col = -1;
        } else {
            col = probe / 16;
        }

        int topRow = ((posY >> 8) + bounds[1]) / 16;
        int bottomRow = ((posY >> 8) + bounds[3]) / 16;
        byte tile = 0;
        int leftEdge = (posX >> 8) + bounds[0] - 1;
        int rightEdge = (posX >> 8) + bounds[2] + 1;

        // With no hit, tile ends as the type of the topmost row checked, and that value is what an
        // ahead probe records.
        while (bottomRow >= topRow) {
            if ((tile = SceneRenderer.tileTypeAt(col, bottomRow)) != 3) {
                --bottomRow;
                continue;
            }

            if (bottomRow != topRow && SceneRenderer.tileTypeAt(col, bottomRow - 1) == 3) {
                tile = 4;
            }

            if (!reversed) {
                if (dir != -1 && (dir != 0 || !flags[0])) {
                    posX -= rightEdge % 16 << 8;
                } else {
                    posX += 16 - (leftEdge + 16) % 16 + 1 << 8;
                }
            } else if (dir != -1 && (dir != 0 || flags[0])) {
                posX -= rightEdge % 16 << 8;
            } else {
                posX += 16 - (leftEdge + 16) % 16 + 1 << 8;
            }

            ahead = true;
            break;
        }

        if (ahead) {
            if (dir == -1) {
                leftHit = tile;
            } else if (dir == 1) {
                rightHit = tile;
            }
        }

        if (tile >= 3 && tile != 6) {
            return true;
        }
        return false;
    }

    /**
     * Probes the row at the head or feet (1 px beyond when ahead is set) across every body column.
     * Types 3 and 6 stop the scan, but the boss (category 4) passes through 6. Landing sets the
     * bottom 1 px above the row: row 10 with bounds[3] 0 gives 159 px. Moving up snaps only on
     * type 3. Only type 3 returns true, so type 6 is reported through bottomHit.
     */
    public final boolean checkWallY(int dir, boolean ahead) {
        int leftCol = ((posX >> 8) + bounds[0]) / 16;
        int rightCol = ((posX >> 8) + bounds[2]) / 16;
        int y = posY >> 8;
        int probe;
        if (dir == -1) {
            probe = y + bounds[1];
            if (ahead) {
                --probe;
            }
        } else {
            probe = y + bounds[3];
            if (ahead) {
                ++probe;
            }
        }

        int row = probe / 16;
        byte tile = 0;

        while (leftCol <= rightCol) {
            if ((tile = SceneRenderer.tileTypeAt(leftCol, row)) != 3 && tile != 6 || category == 4 && tile == 6) {
                ++leftCol;
                continue;
            }

            if (dir == -1) {
                if (tile != 6) {
                    posY = (row + 1 << 4) - bounds[1] << 8;
                }
            } else {
                posY = (row << 4) - 1 - bounds[3] << 8;
            }

            ahead = true;
            break;
        }

        if (ahead) {
            if (dir == -1) {
                topHit = tile;
            } else {
                bottomHit = tile;
            }
        }

        return tile == 3;
    }

    /**
     * Mirrors the attack box like bounds and returns the stored array. Callers such as the enemy
     * shot read frameBox fields directly after this call.
     */
    private int[] getFrameBox() {
        if (frameBox == null) {
            frameBox = new int[4];
        }

        int[] slots = this.sprite.frameSlots;
        if (frame != -1 && slots != null) {
            frameBox[1] = slots[(frame << 3) + 5];
            frameBox[3] = slots[(frame << 3) + 7];
            if (flags[0]) {
                frameBox[0] = -slots[(frame << 3) + 6];
                frameBox[2] = -slots[(frame << 3) + 4];
            } else {
                frameBox[0] = slots[(frame << 3) + 4];
                frameBox[2] = slots[(frame << 3) + 6];
            }
        }

        return frameBox;
    }

    /**
     * The player calls this for each frame in kind 7; other actors call it only on animation or
     * facing changes.
     */
    private int[] updateBounds() {
        if (bounds == null) {
            bounds = new int[4];

            for (int index = 0; index < 4; ++index) {
                bounds[index] = 0;
            }
        }

        int[] slots = this.sprite.frameSlots;
        if (frame != -1 && slots != null) {
            int base = frame << 3;
            bounds[1] = slots[base + 1];
            bounds[3] = slots[base + 3];
            if (flags[0]) {
                bounds[0] = -slots[base + 2];
                bounds[2] = -slots[base];
            } else {
                bounds[0] = slots[base];
                bounds[2] = slots[base + 2];
            }
        }

        return bounds;
    }

    // 生成工厂区
    private void initSpawn(int category, int spriteIndex, int kind, int x, int y) {
        scratch = new Actor();
        scratch.category = category;
        scratch.spawnTick = -1;
        scratch.distance = 1;
        scratch.sprite = GameState.getAnim(spriteIndex);
        scratch.posX = x;
        scratch.posY = y;
        scratch.flags[3] = true;
        scratch.flags[0] = flags[0];
        scratch.setAnimation(kind, 1);
        if (category != 8 && category != 15 && category != 4 && category != 32) {
            scratch.velX = velX;
            scratch.velY = velY;
            scratch.accelX = accelX;
            scratch.accelY = accelY;
        }

        if (category == 5) {
            scratch.relX = 1000;
            scratch.relY = 0;
        }

        scratch.updateBounds();
    }

    /**
     * Category 8 popups carry this actor's damage or popup fields. prevVelY is set equal to velY
     * so the popup stays still until acceleration changes its velocity.
     */
    public final void spawn(int category, int spriteIndex, int kind, int x, int y) {
        this.initSpawn(category, spriteIndex, kind, x, y);
        if (category == 8 && (kind == 4 || kind == 8)) {
            if (kind == 4) {
                scratch.damage = damage;
            } else {
                scratch.popupValue = popupValue;
                scratch.popupType = popupType;
                scratch.popupOffset = popupOffset;
            }

            scratch.prevVelY = scratch.velY;
        }

        GameState.addEffect(scratch);
    }

    /**
     * Always category 6 on sprite 6, with speeds given in whole pixels. A kind 0 child records
     * this actor as owner.
     */
    private Actor spawnChild(int kind, int x, int y, int vx, int vy) {
        this.initSpawn(6, 6, kind, x, y);
        scratch.velX = vx << 8;
        scratch.velY = vy << 8;
        if (kind == 0) {
            scratch.owner = this;
        }

        return GameState.addEffect(scratch);
    }

    /**
     * Unlike initSpawn, it copies no facing or motion from any actor and leaves scratch
     * unregistered.
     */
    public static final Actor create(int category, int spriteIndex, int kind, int x, int y) {
        scratch = new Actor();
        scratch.category = category;
        scratch.spawnTick = -1;
        scratch.distance = 1;
        scratch.sprite = GameState.getAnim(spriteIndex);
        scratch.setAnimation(kind, 1);
        scratch.posX = x;
        scratch.posY = y;
        scratch.flags[3] = true;
        scratch.updateBounds();
        return scratch;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setVelocityX(int value) {
        velX = value << 8;
    }

    private void setVelocityY(int value) {
        velY = value << 8;
    }

    /**
     * Returns false for inactive actors, during hero-mode loading, and from the category 5 and 18
     * branches in hero mode. The order is fixed: move by category, add acceleration, clamp falling
     * to 16 px per tick (4096), then run the category behaviour using the fresh contact fields.
     */
    public final boolean updateState() {
        if (LoadingScreen.busy && GameState.heroMode) {
            return false;
        } else if (flags[3] && category != -1) {
            switch (category) {
                case 0 ->
                    this.move(true);
                case 3 ->
                    this.move(false);
                // These categories move with no tile collision. Boss kind 6 is skipped because its
                // own branch calls move.
                case 4, 5, 6, 8, 15, 17, 32 -> {
                    if (category == 8) {
                        if (velY != prevVelY) {
                            posX += velX;
                            posY += velY;
                            prevVelY = velY;
                        }
                    } else if (category != 4 || kind != 6) {
                        posX += velX;
                        posY += velY;
                    }
                }
                // incWaitTicks reaching 2 then resets, so category 18 moves one velocity step
                // every second tick.
                case 18 -> {
                    if (this.incWaitTicks() > 1) {
                        waitTicks = 0;
                        posX += velX;
                        posY += velY;
                    }
                }
                default -> {
                }
            }

            // With a threshold of 1 the counter passes every tick, so popups also accelerate every
            // tick.
            if (category == 8) {
                ++waitTicks;
                if (waitTicks >= 1) {
                    waitTicks = 0;
                    velX += accelX;
                    velY += accelY;
                }
            } else {
                velX += accelX;
                velY += accelY;
            }

            if (velY > 4096) {
                velY = 4096;
            }

            switch (category) {
                case 0 -> {
                    // Cleared before behaviour runs so pushPlayer can report this tick's push.
                    moved = false;
                    if (flags[3] && frame != -1) {
                        if (cooldown > 0) {
                            --cooldown;
                        }

                        // The tick's transition is picked by the queueKind calls below and applied
                        // once at the end, so later requests in the same tick override earlier
                        // ones.
                        curKind = nextKind = kind;
                        input:
                        {
                            if (!GameState.dialogOpen && !GameState.savePromptShowing) {
                                // Each flag is 1 when any bit of its mask is set. attackHeld reads
                                // keyState while the others read pressedKeys.
                                int leftHeld = (GameScreen.pressedKeys & 0x4010) != 0 ? 1 : 0;
                                int rightHeld = (GameScreen.pressedKeys & 0x8040) != 0 ? 1 : 0;
                                int attackHeld = (GameScreen.keyState & 0x10020) != 0 ? 1 : 0;
                                // Jumping needs GameState.jumpAllowed. A category 5 kind 23 actor
                                // clears it while the player overlaps it, and there the same key
                                // mask (4100 = 0x1004) enters that actor instead.
                                int jumpHeld = GameState.jumpAllowed && (GameScreen.pressedKeys & 0x1004) != 0 ? 1 : 0;
                                // Idle (0) and idle variant (5). Falling takes priority, then the
                                // special key (kind 4), then walking, and attack or jump only when
                                // no side is held.
                                switch (curKind) {
                                    case 0:
                                    case 5:
                                        if (!GameState.dialogOpen) {
                                            if (bottomHit < 2) {
                                                queueKind(9);
                                            } else if (GameScreen.isKeyJustPressed(49232)) {
                                                queueKind(4);
                                            } else {
                                                int keys = GameScreen.pressedKeys;
                                                // Holding the direction the player faces makes
                                                // consumeWait queue walk (1); releasing it queues
                                                // idle. setFacing treats left as flipped.
                                                int forwardHeld = flags[0] ? ((keys & 0x4010) != 0 ? 1 : 0) : ((keys & 0x8040) != 0 ? 1 : 0);
                                                if (forwardHeld != 0) {
                                                    ++waitTicks;
                                                    consumeWait();
                                                } else {
                                                    waitTicks = 0;
                                                }

                                                if (rightHeld == 0 && leftHeld == 0) {
                                                    if (attackHeld != 0) {
                                                        // The attack (kind 17) is allowed only while table
                                                        // byte 1 reads -1, or always in hero mode.
                                                        if (StageDialog.readTableByte(1, (byte) 16) == -1 || GameState.heroMode) {
                                                            queueKind(17);
                                                        }
                                                    } else if (jumpHeld != 0) {
                                                        queueKind(6);
                                                    }
                                                } else {
                                                    setFacing(rightHeld == 0);
                                                }

                                                // waitCounter is reset only here, so kind-0 ticks
                                                // add up across separate idle spells until the 60th.
                                                // Kind 5 returns to idle when its animation ends.
                                                if (curKind != 5) {
                                                    if (++waitCounter >= 60) {
                                                        waitCounter = 0;
                                                        queueKind(5);
                                                    }
                                                } else if (frameEnded) {
                                                    waitCounter = 0;
                                                    queueKind(0);
                                                }
                                            }
                                        }
                                        break input;
                                    // Walking continues while any key is pressed and no dialog is
                                    // open; otherwise the player goes idle and the hold counter
                                    // restarts.
                                    case 1:
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        if (attackHeld != 0) {
                                            if (StageDialog.readTableByte(1, (byte) 16) == -1) {
                                                queueKind(17);
                                            }
                                        } else if (rightHeld == 0 && leftHeld == 0) {
                                            if (jumpHeld != 0) {
                                                queueKind(6);
                                            }
                                        } else {
                                            setFacing(rightHeld == 0);
                                        }
                                        if (GameScreen.pressedKeys != 0 && !GameState.dialogOpen) {
                                            break input;
                                        }
                                        queueKind(0);
                                        waitTicks = 0;
                                        break input;
                                    case 3:
                                    case 17:
                                    case 18:
                                    case 19: {
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        // On frame 2 of kind 3, an effect appears 26 px ahead
                                        // (6656) and 22 px up.
                                        if (curKind == 3 && frameIndex == 2) {
                                            spawn(6, 6, 4, posX + (flags[0] ? -6656 : 6656), posY - 5632);
                                        }
                                        // A key read on any tick of a combo kind buffers the next
                                        // kind, which starts when the current animation ends.
                                        if (pendingKind == -1) {
                                            int half = (chainKinds.length + 1) / 2;
                                            for (int j = 0; j < half - 1; ++j) {
                                                if (kind == chainKinds[j] && GameScreen.isKeyPressed(chainKinds[j + half])) {
                                                    pendingKind = chainKinds[j + 1];
                                                    break;
                                                }
                                            }
                                        }
                                        if (frameEnded) {
                                            if (pendingKind != -1) {
                                                queueKind(pendingKind);
                                                pendingKind = -1;
                                            } else if (frameEnded) {
                                                queueKind(0);
                                            }
                                        }
                                        // While the gauge is active, every tick whose frame has a
                                        // non-empty attack box launches a category 32 shot from
                                        // the middle of the box. Kinds 18 and 3 use the box centre
                                        // with shot kinds 0 and 3. Kinds 17 and 19 use the box
                                        // centre x at the actor's y with shot kind 1.
                                        int[] boxes = getFrameBox();
                                        boolean auto = false;
                                        if (kind != 17 && kind != 19) {
                                            if (kind != 18 && kind != 3) {
                                                break input;
                                            }
                                            if (GameState.gaugeActive) {
                                                auto = true;
                                            }
                                            if (auto && boxes[0] != boxes[2]) {
                                                int midX = boxes[0] + boxes[2] >> 1 << 8;
                                                int midY = boxes[1] + boxes[3] >> 1 << 8;
                                                int effectKind = 0;
                                                if (kind == 3) {
                                                    effectKind = 3;
                                                }
                                                initSpawn(32, 32, effectKind, posX + midX, posY + midY);
                                                GameState.addActor(scratch);
                                            }
                                            break input;
                                        }
                                        if (GameState.gaugeActive) {
                                            auto = true;
                                        }
                                        if (auto && boxes[0] != boxes[2]) {
                                            initSpawn(32, 32, 1, posX + (boxes[0] + boxes[2] >> 1 << 8), posY);
                                            GameState.addActor(scratch);
                                        }
                                        break input;
                                    }
                                    case 4:
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        if (frameEnded) {
                                            queueKind(0);
                                        }
                                        break input;
                                    // setAnimation is called directly here, so curKind and
                                    // nextKind both stay 6 and the end-of-tick transition does not
                                    // undo it.
                                    case 6:
                                        if (frameEnded) {
                                            setAnimation(7, 1);
                                        }
                                        break input;
                                    // Once vertical speed stops rising (velY ≥ 0), 7 goes to 8 and
                                    // 8 goes to falling (9), holding the last frame. These cases
                                    // use a plain break and so reach the landing check below,
                                    // which queues 10 once on ground.
                                    case 7:
                                    case 8:
                                    case 22:
                                        if (velY >= 0) {
                                            if (curKind == 8) {
                                                setAnimation(9, 1);
                                                nextKind = 9;
                                                curKind = 9;
                                            } else {
                                                setAnimation(8, 1);
                                            }
                                            pingPong = true;
                                        }
                                        break;
                                    case 9:
                                        break;
                                    // Landing: frame 2 spawns a dust effect, and the end of the
                                    // animation clears hit flag 8 and returns to idle.
                                    case 10:
                                        if (frameIndex == 2) {
                                            spawn(6, 6, 3, posX, posY);
                                        }
                                        if (frameEnded) {
                                            clearFlag(8);
                                            queueKind(0);
                                        }
                                        break input;
                                    case 13:
                                    case 16:
                                    case 21:
                                        if (frameEnded) {
                                            clearFlag(8);
                                            queueKind(0);
                                        }
                                        break input;
                                    // Kind 14 is the death animation from strike. It leaves a
                                    // child effect 11 px ahead and 35 px up, then kind 15 starts
                                    // loading screen 10 once.
                                    case 14:
                                        if (frameEnded) {
                                            spawnChild(2, posX + 2816, posY - 8960, 0, 0);
                                            setAnimation(15, 0);
                                        }
                                        break input;
                                    case 15:
                                        if (!LoadingScreen.busy) {
                                            LoadingScreen.begin((byte) 10);
                                        }
                                        break input;
                                    case 20:
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        if (frameEnded) {
                                            queueKind(21);
                                        }
                                        break input;
                                    default:
                                        break input;
                                }
                                if (velY >= 0 && bottomHit >= 2) {
                                    queueKind(10);
                                }
                            } else {
                                if (GameScreen.dialog.active && !GameScreen.dialog.hidden) {
                                    queueKind(0);
                                }

                                if (GameState.savePromptShowing && curKind != 9) {
                                    queueKind(0);
                                }

                                switch (curKind) {
                                    case 0:
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        if (fireHeld) {
                                            ++waitTicks;
                                        } else {
                                            waitTicks = 0;
                                        }
                                        consumeWait();
                                        break input;
                                    case 1:
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        if (!fireHeld) {
                                            queueKind(0);
                                            waitTicks = 0;
                                        }
                                        break input;
                                    case 2:
                                        if (frameEnded) {
                                            queueKind(0);
                                        }
                                        break input;
                                    case 4:
                                        if (bottomHit < 2) {
                                            queueKind(9);
                                            break input;
                                        }
                                        if (frameEnded) {
                                            queueKind(0);
                                        }
                                        break input;
                                    case 6:
                                        if (frameEnded) {
                                            setAnimation(7, 1);
                                        }
                                        break input;
                                    case 7:
                                    case 8:
                                        if (velY >= 0) {
                                            if (curKind == 8) {
                                                setAnimation(9, 1);
                                                nextKind = 9;
                                                curKind = 9;
                                            } else {
                                                setAnimation(8, 1);
                                            }
                                            pingPong = true;
                                        }
                                        break;
                                    case 9:
                                        break;
                                    case 10:
                                        if (frameEnded) {
                                            queueKind(0);
                                        }
                                        break input;
                                    default:
                                        break input;
                                }
                                if (velY >= 0 && bottomHit >= 2) {
                                    queueKind(10);
                                }
                            }
                        }

                        if (flags[0]) {
                            offsetX = -44;
                        } else {
                            offsetX = 44;
                        }

                        // Entering idle runs move once more so contacts match the new body box.
                        // Entering fall moves 1 px down, halves horizontal speed and holds the
                        // last frame.
                        if (curKind != nextKind) {
                            setAnimation(nextKind, 1);
                            if (nextKind == 0) {
                                move(true);
                            } else if (nextKind == 9) {
                                posY += 256;
                                velX /= 2;
                                pingPong = true;
                            } else if (nextKind == 6) {
                                pingPong = true;
                            }
                        }

                        offsetY = -34;
                    }

                    // While flag 8 (set by strike) is on, a second move runs this tick, so hit
                    // knockback travels twice its velocity.
                    if (hasFlag(8)) {
                        this.move(true);
                    }
                }
                // Runs the actor's task each tick while no dialog is open. Pressing the key mask
                // 65568 while overlapping the body opens its script, with the player forced idle.
                case 1 -> {
                    if (!GameState.lockInput) {
                        boolean overlapLeft = posX + (bounds[0] << 8) <= GameState.player.posX + (GameState.player.getBounds()[2] << 8);
                        boolean overlapRight = posX + (bounds[2] << 8) >= GameState.player.posX + (GameState.player.getBounds()[0] << 8);
                        if (!GameState.dialogOpen) {
                            GameScreen.taskLoader.runTask(kind, StageDialog.triggerRules[kind], triggerData);
                            if (Math.abs(posY - GameState.player.posY) <= (bounds[3] - bounds[1] << 8) && overlapLeft && overlapRight && GameScreen.isKeyPressed(65568)) {
                                GameState.player.queueKind(0);
                                GameScreen.dialog.loadScript(kind, triggerData);
                                GameState.player.queueKind(0);
                            }
                        }
                    }
                }
                // Zone events while the player overlaps. Group 0: params[1] 0 changes stage, 1
                // teleports to another zone whose group is 0 and params[2] matches, and 2 ends the
                // game or raises event params[3]. Group 1 raises event params[1] on every
                // overlapping tick. Group 0 disarms after firing until the player leaves.
                case 2 -> {
                    if (!GameState.lockInput && !GameState.savePromptShowing && Math.abs(posY - GameState.player.posY) <= (bounds[3] - bounds[1] << 8)) {
                        boolean overlapLeft = posX + (bounds[0] << 8) <= GameState.player.posX + (GameState.player.getBounds()[2] << 8);
                        boolean overlapRight = posX + (bounds[2] << 8) >= GameState.player.posX + (GameState.player.getBounds()[0] << 8);
                        if (!GameState.dialogOpen) {
                            if (overlapLeft && overlapRight) {
                                if (armed && !triggered) {
                                    triggered = true;
                                }

                                events:
                                switch (params[0]) {
                                    case 0:
                                        switch (params[1]) {
                                            case 0:
                                                if (triggered) {
                                                    GameState.setStage(params[2], params[3]);
                                                    triggered = false;
                                                    break;
                                                }
                                                armed = false;
                                                break events;
                                            case 1:
                                                if (triggered) {
                                                    // Disarming the destination zone stops the player,
                                                    // who now stands on it, from teleporting straight
                                                    // back. Setting index to the array length ends the
                                                    // search at the first match.
                                                    for (int index = 0; index < GameState.sprites.length; ++index) {
                                                        Actor other;
                                                        if ((other = GameState.sprites[index]) != null && other.category == 2 && !other.equals(this) && other.params[0] == 0 && other.params[2] == params[2]) {
                                                            GameState.player.posX = other.posX;
                                                            GameState.player.posY = other.posY;
                                                            other.triggered = false;
                                                            other.armed = false;
                                                            index = GameState.sprites.length;
                                                            GameState.updateCamera(true);
                                                        }
                                                    }
                                                    break events;
                                                }
                                                armed = false;
                                                break events;
                                            case 2:
                                                if (triggered) {
                                                    if (params[2] == 0) {
                                                        GameState.state = 3;
                                                        GameState.musicPlayer.stop();
                                                        triggered = false;
                                                        break;
                                                    }

                                                    triggerEvent(params[3]);
                                                    triggered = false;
                                                }
                                                break;
                                            default:
                                                break events;
                                        }
                                        armed = false;
                                        break;
                                    case 1:
                                        triggerEvent(params[1]);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (!(overlapLeft && overlapRight || triggered)) {
                                armed = true;
                            }
                        }
                    }
                }
                // In hero mode, waves run a reduced AI, and an enemy past 900 px (230400) starts
                // loading screen 14.
                case 3 -> {
                    if (GameState.heroMode) {
                        if (posX > 230400) {
                            LoadingScreen.begin((byte) 14);
                            break;
                        }
                        switch (kind) {
                            case 6:
                            case 13:
                                if (!tryAttack(kind == 6 ? 8 : 15)) {
                                    setAnimation(kind + 1, 1);
                                }
                                break;
                            case 7:
                            case 14:
                                tryAttack(kind == 7 ? 8 : 15);
                                break;
                            case 8:
                            case 15:
                                if (frameEnded) {
                                    if (hasFlag(2)) {
                                        setAnimation(kind == 8 ? 7 : 14, 1);
                                        clearFlag(2);
                                        setFlag(4);
                                    } else {
                                        setFlag(4);
                                        setAnimation(kind == 8 ? 6 : 13, 1);
                                    }
                                }
                                break;
                            case 10:
                            case 17:
                                // Waits for owner to become null after the death child is spawned
                                // before playing the last death stage.
                                if (owner == null) {
                                    int nextAnim = 11;
                                    if (kind == 17) {
                                        nextAnim = 18;
                                    }
                                    setAnimation(nextAnim, 1);
                                }
                                break;
                            case 11:
                            case 18:
                                if (frameEnded) {
                                    ++GameState.survivalCounter;
                                    ++GameState.killCount;
                                    GameState.removeWaveEnemy(this);
                                }
                                break;
                            case 12:
                                if (!tryAttack(8)) {
                                    if (GameState.player.collidesWith(this)) {
                                        GameState.player.tryStrike(this);
                                    }
                                    if (frameEnded) {
                                        setAnimation(6, 1);
                                    }
                                }
                                break;
                            case 19:
                            case 21:
                                if (kind != 21 && tryAttack(15) || !frameEnded) {
                                    break;
                                }
                                if (kind == 21) {
                                    setAnimation(13, 1);
                                    break;
                                }
                                setAnimation(20, 1);
                                break;
                            case 20:
                                if (GameState.player.collidesWith(this)) {
                                    GameState.player.tryStrike(this);
                                }
                                if (!tryAttack(15) && (incWaitTicks() > 12 || leftHit > 2 || rightHit > 2)) {
                                    waitTicks = 0;
                                    setAnimation(21, 1);
                                }
                                break;
                            case 23:
                            case 24:
                                if (frameEnded) {
                                    int nextAnim = 11;
                                    if (kind == 24) {
                                        nextAnim = 18;
                                    }
                                    setAnimation(nextAnim, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // Normal enemy AI, paused during dialogs. tryAttack(n) checks whether the
                    // player hits this enemy and plays reaction kind n if it survives.
                    if (!GameState.dialogOpen && !GameState.savePromptShowing) {
                        if (!GameState.player.hasFlag(32) && kind != 20 && kind != 21) {
                            pushPlayer();
                        }
                        switch (kind) {
                            case 0: {
                                turnToward(0);
                                tryAttack(2);
                                // Idle for 24 ticks while facing the player, then kind 1 shoots.
                                if (++waitTicks > 23) {
                                    waitTicks = 0;
                                    setAnimation(1, 1);
                                }
                                break;
                            }
                            case 1: {
                                tryAttack(2);
                                // On frame 2, shoots a child from the attack box corner at 2-6 px
                                // per tick with a random vertical speed of -4 to 4. The x speed is
                                // negative unless flags[0] is set.
                                if (frameIndex == 2) {
                                    getFrameBox();
                                    int x = (frameBox[0] << 8) + posX;
                                    int y = (frameBox[1] << 8) + posY;
                                    int vx = GameScreen.randomRange(2, 6);
                                    if (!flags[0]) {
                                        vx = -vx;
                                    }
                                    spawnChild(0, x, y, vx, GameScreen.randomRange(-4, 4));
                                }
                                if (frameEnded) {
                                    setAnimation(0, 1);
                                }
                                break;
                            }
                            case 2: {
                                atLedge();
                                if (frameEnded) {
                                    setAnimation(0, 1);
                                }
                                break;
                            }
                            // Death runs in three stages. The first leaves a child effect at the
                            // top of the body, kept in owner. The second waits for owner to become
                            // null. The third runs quest tasks, pays stats[2] (×4 with upgrade 1)
                            // and turns the enemy into a drop.
                            case 3:
                            case 9:
                            case 16:
                                if (frameEnded) {
                                    owner = spawnChild(2, posX, posY + (getBounds()[1] << 8), 0, 0);
                                    int nextAnim = 4;
                                    if (kind == 9) {
                                        nextAnim = 10;
                                    } else if (kind == 16) {
                                        nextAnim = 17;
                                    }
                                    setAnimation(nextAnim, 1);
                                }
                                break;
                            case 4:
                            case 10:
                            case 17:
                                if (owner == null) {
                                    int nextAnim = 5;
                                    if (kind == 10) {
                                        nextAnim = 11;
                                    } else if (kind == 17) {
                                        nextAnim = 18;
                                    }
                                    setAnimation(nextAnim, 1);
                                }
                                break;
                            case 5:
                            case 11:
                            case 18:
                                if (frameEnded) {
                                    if (kind == 11) {
                                        if (StageDialog.readTableByte(2, (byte) 16) == 2) {
                                            GameScreen.taskLoader.runTask(2, kind);
                                        } else if (StageDialog.readTableByte(7, (byte) 16) == 2) {
                                            GameScreen.taskLoader.runTask(7, kind);
                                        }
                                    } else if (kind == 18) {
                                        if (StageDialog.readTableByte(7, (byte) 16) == 2) {
                                            GameScreen.taskLoader.runTask(7, kind);
                                        } else if (StageDialog.readTableByte(11, (byte) 16) == 2) {
                                            GameScreen.taskLoader.runTask(11, kind);
                                        }
                                    } else if (kind == 5) {
                                        if (StageDialog.readTableByte(12, (byte) 16) == 2) {
                                            GameScreen.taskLoader.runTask(12, kind);
                                        } else if (StageDialog.readTableByte(14, (byte) 16) == 2) {
                                            GameScreen.taskLoader.runTask(14, kind);
                                        }
                                    }

                                    if (frameEnded) {
                                        GameState.addReward(3, stats[2] * (GameState.upgradeEnabled[1] ? 4 : 1));
                                        if (GameState.upgradeEnabled[2]) {
                                            transformTo(5, 13);
                                        } else {
                                            // A roll under 10 turns this actor into a category 5
                                            // kind 13 chest, 10-14 into kind 20 and 15-19 into
                                            // kind 19 (HP pickups). Any other roll hands it to
                                            // GameState.removeSprite.
                                            int roll = GameScreen.randomRange(0, 100);
                                            int dropKind = -1;
                                            if (roll < 10) {
                                                dropKind = 13;
                                            } else if (roll < 20) {
                                                dropKind = 19;
                                                if (roll < 15) {
                                                    dropKind = 20;
                                                }
                                            }

                                            if (dropKind != -1) {
                                                transformTo(5, dropKind);
                                            } else {
                                                GameState.removeSprite(this);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 6:
                            case 13:
                                // After 12 idle ticks, flag 1 (set when a walk ends at a ledge,
                                // wall or timeout) turns the enemy around and starts the walk.
                                // Without flag 1 it walks on.
                                if (!tryAttack(kind == 6 ? 8 : 15) && incWaitTicks() > 12) {
                                    waitTicks = 0;
                                    if (hasFlag(1)) {
                                        clearFlag(1);
                                        boolean wantFacing = !flags[0];
                                        int nextAnim = kind + 1;
                                        if (flags[0] != wantFacing) {
                                            setAnimation(nextAnim, 1);
                                            flags[0] = wantFacing;
                                            velX = -velX;
                                            accelX = -accelX;
                                            updateBounds();
                                        }
                                    } else {
                                        setAnimation(kind + 1, 1);
                                    }
                                }
                                break;
                            case 7:
                            case 14:
                                if (!tryAttack(kind == 7 ? 8 : 15)) {
                                    // Chases only when within 8 px vertically and 160 px
                                    // horizontally (40960). A Bresenham walk runs along the tile
                                    // row 8 px under the feet from the enemy's middle to the
                                    // player's middle. Both ends share that row, so only the x
                                    // loop runs, and any tile type below 2 on the way cancels the
                                    // chase.
                                    if (isAlignedY() && isCloseX(40960)) {
                                        Actor player = GameState.player;
                                        int selfX = posX >> 8;
                                        int selfY = posY >> 8;
                                        int playerX = player.posX >> 8;
                                        int midX = selfX + bounds[0] + (selfX + bounds[2]) >> 1;
                                        int sightY = selfY + bounds[3] + 8;
                                        int playerMidX = playerX + player.bounds[0] + (playerX + player.bounds[2]) >> 1;
                                        int targetY = sightY;
                                        int tileX1 = midX / 16;
                                        int tileX2 = playerMidX / 16;
                                        int tileY1 = sightY / 16;
                                        int tileY2 = targetY / 16;
                                        int dxTiles = tileX2 - tileX1;
                                        int dyTiles = tileY2 - tileY1;
                                        int stepXDir;
                                        if (dxTiles < 0) {
                                            dxTiles = -dxTiles;
                                            stepXDir = -1;
                                        } else {
                                            stepXDir = 1;
                                        }

                                        int stepYDir;
                                        if (dyTiles < 0) {
                                            dyTiles = -dyTiles;
                                            stepYDir = -1;
                                        } else {
                                            stepYDir = 1;
                                        }

                                        // 沿脚下一行瓦片走到玩家处，遇到空隙则不追击
                                        boolean gapFound = false;
                                        if (dxTiles > dyTiles) {
                                            int error = dxTiles >> 1;
                                            while (tileX1 != tileX2) {
                                                if (SceneRenderer.tileTypeAt(tileX1, tileY1) < 2) {
                                                    gapFound = true;
                                                    break;
                                                }

                                                tileX1 += stepXDir;
                                                if ((error += dyTiles) > dxTiles) {
                                                    tileY1 += stepYDir;
                                                    error -= dxTiles;
                                                }
                                            }
                                        } else {
                                            int error = dyTiles >> 1;
                                            while (tileY1 != tileY2) {
                                                if (SceneRenderer.tileTypeAt(tileX1, tileY1) < 2) {
                                                    gapFound = true;
                                                    break;
                                                }

                                                tileY1 += stepYDir;
                                                if ((error += dxTiles) > dyTiles) {
                                                    tileX1 += stepXDir;
                                                    error -= dyTiles;
                                                }
                                            }
                                        }

                                        if (!gapFound) {
                                            if (!isFacingTarget(GameState.player)) {
                                                setFacing(!flags[0]);
                                                break;
                                            }
                                            // A first sighting stops the enemy and plays the
                                            // wind-up kind 8 or 15 with flag 2, which leads to a
                                            // walk with flag 4.
                                            if (!hasFlag(4)) {
                                                setAnimation(kind == 7 ? 8 : 15, 0);
                                                velX = 0;
                                                velY = 0;
                                                accelX = 0;
                                                accelY = 0;
                                                setFlag(2);
                                                break;
                                            }
                                        }
                                    }

                                    // Without flag 4 the shared timer counts down. The walk ends
                                    // at a ledge, at a wall (hit type above 2) or when the timer
                                    // runs out, and the enemy then idles with flag 1 and timer 30.
                                    if (!hasFlag(4)) {
                                        --timer;
                                    }

                                    if (!atLedge() && leftHit <= 2 && rightHit <= 2 && timer > 0) {
                                        // With flag 4, kind 7 attacks (12) when its body overlaps
                                        // the player's, and kind 14 starts the dash wind-up (19).
                                        if (hasFlag(4)) {
                                            if (kind == 7) {
                                                if (overlapsBox(GameState.player.posX, GameState.player.posY, GameState.player.getBounds())) {
                                                    setAnimation(12, 1);
                                                }
                                            } else {
                                                setAnimation(19, 1);
                                            }
                                        }
                                    } else {
                                        actionFlags = 0;
                                        setFlag(1);
                                        setAnimation(kind == 7 ? 6 : 13, 1);
                                        timer = 30;
                                    }
                                }
                                break;
                            // After the wind-up, flag 2 leads to a chase walk with flag 4,
                            // otherwise idle with flag 4. The enemy also turns to face the player.
                            case 8:
                            case 15: {
                                atLedge();
                                if (frameEnded) {
                                    if (hasFlag(2)) {
                                        setAnimation(kind == 8 ? 7 : 14, 1);
                                        clearFlag(2);
                                        setFlag(4);
                                    } else {
                                        setFlag(4);
                                        setAnimation(kind == 8 ? 6 : 13, 1);
                                    }

                                    if (!isFacingTarget(GameState.player)) {
                                        setFacing(!flags[0]);
                                    }
                                }
                                break;
                            }
                            case 12:
                                if (!tryAttack(8)) {
                                    if (GameState.player.collidesWith(this)) {
                                        GameState.player.tryStrike(this);
                                    }
                                    if (frameEnded) {
                                        setAnimation(6, 1);
                                    }
                                }
                                break;
                            // 19 leads to the dash (20) when its animation ends; 21 ends the dash
                            // and returns to idle 13 with the AI flags cleared.
                            case 19:
                            case 21:
                                if (kind != 21 && tryAttack(15) || !frameEnded) {
                                    break;
                                }
                                if (kind == 21) {
                                    actionFlags = 0;
                                    setAnimation(13, 1);
                                    break;
                                }
                                setAnimation(20, 1);
                                break;
                            // Dashes until 12 ticks pass, a ledge is reached or a wall is hit;
                            // contact hurts the player.
                            case 20:
                                if (GameState.player.collidesWith(this)) {
                                    GameState.player.tryStrike(this);
                                }
                                if (!tryAttack(15) && (incWaitTicks() > 12 || atLedge() || leftHit > 2 || rightHit > 2)) {
                                    waitTicks = 0;
                                    setAnimation(21, 1);
                                }
                                break;
                            // Death reactions from tryAttack (22, 23, 24) drop coins, then
                            // continue into the matching three-stage death at 5, 11 or 18.
                            case 22:
                            case 23:
                            case 24:
                                if (frameEnded) {
                                    spawn(6, 6, 3, posX, posY);
                                    int nextAnim = 5;
                                    if (kind == 23) {
                                        nextAnim = 11;
                                    } else if (kind == 24) {
                                        nextAnim = 18;
                                    }

                                    int count = GameScreen.randomRange(1, 5);
                                    // Coin count is randomRange(1, 5) × multiplier +
                                    // levelExtra[settings[0]]; for example 3 × 1 + 2 = 5 at
                                    // settings 2. Each coin starts with beginPickup.
                                    for (int i = 0; i < count * GameState.getBonusFactor() + levelExtra[GameState.stage[0]]; ++i) {
                                        spawn(5, 5, 26, posX + (GameScreen.randomRange(-16, 16) << 8), posY + (GameScreen.randomRange(-48, 8) << 8));
                                        scratch.beginPickup();
                                    }

                                    setAnimation(nextAnim, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // While a dialog is open, walking and shooting enemies fall back to idle.
                    if (kind == 1) {
                        setAnimation(0, 1);
                    } else if (kind == 14) {
                        setAnimation(13, 1);
                    } else if (kind == 7) {
                        setAnimation(6, 1);
                    }
                }
                // Boss logic. The battle track starts once on the first update, unless the boss is
                // already in a defeated kind (9 or 10).
                case 4 -> {
                    if (!GameState.dialogOpen) {
                        int currentKind = kind;
                        if (!battleMusicOn && currentKind != 9 && currentKind != 10) {
                            playMusic("/audio/battle.mid");
                            battleMusicOn = !battleMusicOn;
                        }

                        switch (kind) {
                            case 0: {
                                turnToward(0);
                                // In subState 4 (rest after an attack) the boss can be hit, with
                                // reaction kind 8. Speeds are zeroed each tick and then set again
                                // by the current phase.
                                if (subState == 4) {
                                    tryAttack(8);
                                }
                                setVelocityY(0);
                                setVelocityX(0);
                                if (!hasFlag(16)) {
                                    // subState 1 holds a horizontal distance of 96 px (24576) at 2
                                    // px a tick. After 60 ticks, subState 2 aligns the vertical
                                    // distance until alignHeight sets flag 16.
                                    if (subState == 0) {
                                        subState = 1;
                                    }

                                    switch (subState) {
                                        case 1:
                                            alignHeight(false);
                                            if (distanceX() != 24576) {
                                                if (distanceX() < 24576) {
                                                    setVelocityX(flags[0] ? -2 : 2);
                                                } else {
                                                    setVelocityX(flags[0] ? 2 : -2);
                                                }
                                            }

                                            if (incWaitTicks() > 60) {
                                                waitTicks = 0;
                                                subState = 2;
                                            }
                                            break;
                                        case 2:
                                            alignHeight(true);
                                            break;
                                        // Falls at 4 px per tick until the floor is under it, then
                                        // either rests for 50 ticks (subState 3) or starts kind 1
                                        // for the drop attack (subState 6).
                                        case 3:
                                        case 6:
                                            if (!checkWallY(1, true)) {
                                                setVelocityX(0);
                                                setVelocityY(4);
                                                break;
                                            }
                                            if (subState != 6) {
                                                timer = 50;
                                                subState = 4;
                                                break;
                                            }
                                            setAnimation(1, 1);
                                            break;
                                        case 4:
                                            if (--timer <= 0) {
                                                subState = 0;
                                            }
                                            break;
                                        case 5:
                                            setAnimation(4, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }

                                // Once aligned, the attack depends on the stage: 1 gives spread
                                // shots (kind 3 for 60 ticks), 3 gives the beam (kind 4, three
                                // sweeps), 4 gives the drop (subState 6). Other stages roll one;
                                // any roll other than 0 or 1 also means the drop.
                                clearFlag(16);
                                int attack;
                                switch (GameState.stage[0]) {
                                    case 1:
                                        attack = 0;
                                        break;
                                    case 3:
                                        attack = 1;
                                        break;
                                    case 4:
                                        attack = 2;
                                        break;
                                    default:
                                        attack = GameScreen.randomRange(0, 3);
                                        break;
                                }

                                if (attack == 0) {
                                    setAnimation(3, 1);
                                    timer = 60;
                                    break;
                                }
                                if (attack == 1) {
                                    setAnimation(4, 1);
                                    roundsLeft = 3;
                                    break;
                                }
                                subState = 6;
                                break;
                            }
                            case 1:
                                if (frameEnded) {
                                    setAnimation(2, 1);
                                }
                                break;
                            // The charge (2) and spread shot (3) hurt the player on contact with
                            // the attack box. Kind 3 fires a category 4 kind 6 shot on the last
                            // frame of each loop. The shot shares the boss's stats array, so its
                            // damage uses the boss's stats, and it turns to face the player once
                            // per loop.
                            case 2:
                            case 3:
                                if (GameState.player.collidesWith(this)) {
                                    GameState.player.tryStrike(this);
                                }

                                if (kind == 3) {
                                    if (--timer <= 0) {
                                        subState = 3;
                                        setAnimation(0, 0);
                                        break;
                                    }

                                    if (!hasFlag(2)) {
                                        turnToward(3);
                                        setFlag(2);
                                    }

                                    if (frameIndex == sprite.getPartCount(kind) - 1) {
                                        getFrameBox();
                                        spawn(4, 4, 6, posX + (frameBox[0] << 8), posY + (frameBox[1] << 8));
                                        scratch.stats = stats;
                                    } else if (frameEnded) {
                                        clearFlag(2);
                                        setAnimation(kind, 1);
                                    }
                                } else if (subState == 7 && --timer <= 0) {
                                    setAnimation(0, 0);
                                    timer = 50;
                                    subState = 4;
                                }

                                // Leaving the view turns the boss around once (flag 1). When a
                                // kind 2 charge comes back into view, there is a 15-tick delay
                                // (subState 7) before it rests.
                                if (!isOnScreen()) {
                                    if (!hasFlag(1)) {
                                        turnToward(kind);
                                        setFlag(1);
                                    }
                                    break;
                                }
                                if (hasFlag(1)) {
                                    clearFlag(1);
                                    if (kind == 2) {
                                        timer = 15;
                                        subState = 7;
                                    }
                                }
                                break;
                            // The beam starts at the attack box corner and reaches 110 px (28160)
                            // downward for 30 ticks.
                            case 4:
                                if (frameEnded) {
                                    setAnimation(5, 1);
                                    getFrameBox();
                                    aimStartX = posX + (frameBox[0] << 8);
                                    aimStartY = posY + (frameBox[1] << 8);
                                    aimEndX = aimStartX;
                                    aimEndY = aimStartY + 28160;
                                    timer = 30;
                                }
                                break;
                            case 5: {
                                int x1 = aimStartX;
                                int y1 = aimStartY;
                                int x2 = aimEndX;
                                int y2 = aimEndY;
                                int[] playerBounds = GameState.player.bounds;
                                int left = GameState.player.posX + (playerBounds[0] << 8);
                                int top = GameState.player.posY + (playerBounds[1] << 8);
                                int right = GameState.player.posX + (playerBounds[2] << 8);
                                int bottom = GameState.player.posY + (playerBounds[3] << 8);
                                // 光束直线与玩家包围盒相交判定
                                int lineA = y1 - y2;
                                int lineB = x2 - x1;
                                int lineC = x1 * y2 - x2 * y1;
                                boolean hit;
                                if (lineA * left + lineB * top + lineC >= 0 && lineA * right + lineB * bottom + lineC <= 0
                                        || lineA * left + lineB * top + lineC <= 0 && lineA * right + lineB * bottom + lineC >= 0
                                        || lineA * left + lineB * bottom + lineC >= 0 && lineA * right + lineB * top + lineC <= 0
                                        || lineA * left + lineB * bottom + lineC <= 0 && lineA * right + lineB * top + lineC >= 0) {
                                    if (left > right) {
                                        int tmp = left;
                                        left = right;
                                        right = tmp;
                                    }

                                    if (top < bottom) {
                                        int tmp = top;
                                        top = bottom;
                                        bottom = tmp;
                                    }

                                    hit = x1 < left && x2 < left || x1 > right && x2 > right || y1 > top && y2 > top
                                            || y1 < bottom && y2 < bottom ? false : true;
                                } else {
                                    hit = false;
                                }

                                if (hit) {
                                    Actor player = GameState.player;
                                    if (!player.hasFlag(8)) {
                                        player.strike(this);
                                    }
                                }

                                // The beam's end sweeps 4 px horizontally each tick, 120 px over
                                // the 30 ticks. When it finishes, either another sweep (subState
                                // 5, which replays kind 4) or the fall-and-rest phase (subState 3)
                                // follows.
                                if (--timer > 0) {
                                    aimEndX -= (flags[0] ? -4 : 4) << 8;
                                    break;
                                }

                                if (--roundsLeft <= 0) {
                                    subState = 3;
                                } else {
                                    subState = 5;
                                }

                                setAnimation(0, 1);
                                break;
                            }
                            // A falling projectile that bursts on the floor (bottomHit above 2) or
                            // on player contact, leaving a kind 8 effect. Any exception during the
                            // step also removes it.
                            case 6:
                                try {
                                    boolean hitPlayer = GameState.player.collidesWith(this);
                                    if (bottomHit > 2 || hitPlayer) {
                                        spawn(6, 6, 8, posX, posY + (bounds[3] << 8));
                                        if (hitPlayer) {
                                            scratch.velX = 0;
                                            scratch.velY = 0;
                                            GameState.player.tryStrike(this);
                                        }

                                        scratch.setVelocityY(0);
                                        GameState.removeEffect(this);
                                    }
                                    if (!hitPlayer) {
                                        try {
                                            move(false);
                                        } catch (Exception e) {
                                            GameState.removeEffect(this);
                                        }
                                    }
                                    break;
                                } catch (Exception e) {
                                    GameState.removeEffect(this);
                                    break;
                                }
                            case 8:
                                if (frameEnded) {
                                    setAnimation(0, 0);
                                }
                                break;
                            // Defeated boss: table bytes choose the dialog page shown, or kind 10
                            // for the follow-up page.
                            case 9:
                                if (StageDialog.readTableByte(4, (byte) 16) == 0) {
                                    GameScreen.dialog.setPage(1);
                                    break;
                                }
                                if (StageDialog.readTableByte(8, (byte) 16) == 2) {
                                    GameScreen.dialog.setPage(8);
                                    break;
                                }
                                if (StageDialog.readTableByte(8, (byte) 16) == 3) {
                                    setAnimation(10, 0);
                                    break;
                                }
                                if (StageDialog.readTableByte(10, (byte) 16) == -1) {
                                    setAnimation(10, 0);
                                }
                                break;
                            case 10:
                                if (StageDialog.readTableByte(8, (byte) 16) == 3) {
                                    GameScreen.dialog.setPage(10);
                                    break;
                                }
                                GameScreen.dialog.setPage(13);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Pickups and interactables; none of them update in hero mode.
                case 5 -> {
                    if (GameState.heroMode) {
                        return false;
                    }
                    switch (this.kind) {
                        // While the player stands inside, the jump key is disabled and the same
                        // key, pressed while idle, enters this actor through loading screen 8.
                        // Leaving the actor re-enables jumping and re-arms it.
                        case 23: {
                            if (!GameState.lockInput && Math.abs(posY - GameState.player.posY) <= (bounds[3] - bounds[1] << 8)) {
                                boolean overlapLeft = posX + (bounds[0] << 8) <= GameState.player.posX + (GameState.player.getBounds()[2] << 8);
                                boolean overlapRight = posX + (bounds[2] << 8) >= GameState.player.posX + (GameState.player.getBounds()[0] << 8);
                                if (!GameState.dialogOpen) {
                                    if (overlapLeft && overlapRight) {
                                        GameState.jumpAllowed = false;
                                        if (armed && !triggered) {
                                            triggered = true;
                                        }
                                        if (GameScreen.isKeyPressed(4100) && curKind == 0) {
                                            if (triggered) {
                                                GameState.player.owner = this;
                                                LoadingScreen.begin((byte) 8);
                                            } else {
                                                armed = false;
                                            }
                                        }
                                    } else {
                                        GameState.jumpAllowed = true;
                                    }
                                    if ((!overlapLeft || !overlapRight) && !triggered) {
                                        armed = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 25:
                        case 26:
                        case 27:
                        case 28: {
                            // subStates from 100 up are the coin sequence started by beginPickup.
                            // 106 counts subTimer 420 down by 66 a tick, which takes 7 ticks. 107
                            // shows the coin and homes in. 101 plays the collect kind, then adds
                            // one resource.
                            if (subState >= 100) {
                                switch (subState) {
                                    case 101:
                                        if (frameEnded) {
                                            spawnChild(11, posX, posY, 0, 0);
                                            GameState.removeEffect(this);
                                            GameState.addReward(0, 1);
                                        }
                                        break;
                                    case 106:
                                        subTimer -= 66;
                                        if (subTimer <= 0) {
                                            subState = 107;
                                            flags[2] = true;
                                        }
                                        break;
                                    case 107:
                                        if (kind > 25) {
                                            Actor player = GameState.player;
                                            int halfHeight = player.bounds[3] - player.bounds[1] << 7;
                                            int len;
                                            // Homes in at 12 px per tick (3072) toward the
                                            // player's mid-height, within 160 px for runtime coins
                                            // or 40 px for placed ones. For offsets of 30 and 40
                                            // px with length 50 px, velX = 7680 * 3072 / 12800 =
                                            // 1843, about 7.2 px. Player velocity is added on each
                                            // axis where the player moves away from the coin.
                                            if ((len = GameScreen.approxLength(player.posX - posX, player.posY - posY - halfHeight - 1)) <= (spawnTick == -1 ? 40960 : 10240)) {
                                                velX = len == 0 ? 0 : (player.posX - posX) * 3072 / len;
                                                velY = len == 0 ? 0 : (player.posY - posY - halfHeight) * 3072 / len;
                                                if (player.velX != 0 && sameSign(player.velX, player.posX - posX)) {
                                                    velX += player.velX;
                                                }
                                                if (player.velY != 0 && sameSign(player.velY, player.posY - posY)) {
                                                    velY += player.velY;
                                                }
                                            }
                                        }
                                        if (overlapsBox(GameState.player.posX, GameState.player.posY, GameState.player.getBounds())) {
                                            subState = 101;
                                            setAnimation(28, 0);
                                            velX = 0;
                                            velY = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (kind) {
                                case 25:
                                    // Touching the coin converts it to kind 26 with its screen
                                    // position stored, so it can fly to the HUD whatever the
                                    // camera does.
                                    if (overlapsBox(GameState.player.posX, GameState.player.posY, GameState.player.getBounds())) {
                                        setAnimation(26, 0);
                                        flags[3] = true;
                                        relX = (posX >> 8) - GameState.cameraX;
                                        relY = (posY >> 8) - GameState.cameraY;
                                    }
                                    break;
                                case 26: {
                                    int dxTarget = 64 - relX;
                                    int dyTarget = 16 - relY;
                                    int dist;
                                    if ((dist = Math.abs(dxTarget) + Math.abs(dyTarget)) < 20) {
                                        setAnimation(27, 0);
                                    } else {
                                        // Each tick moves about 20 px split by each axis's
                                        // share of the Manhattan distance: dx 60 and dy 40 give 12
                                        // and 8. Stops below 20.
                                        relX += dxTarget * 5120 / dist >> 8;
                                        relY += dyTarget * 5120 / dist >> 8;
                                    }
                                    posX = relX + GameState.cameraX << 8;
                                    posY = relY + GameState.cameraY << 8;
                                    break;
                                }
                                // Pinned to the HUD target while the collect animation plays, then
                                // removed with one resource awarded.
                                case 27:
                                    posX = GameState.cameraX + 64 << 8;
                                    posY = GameState.cameraY + 16 << 8;
                                    if (frameEnded) {
                                        GameState.removeSprite(this);
                                        GameState.addReward(0, 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        default: {
                            switch (this.kind) {
                                // A chest opens only to a player special attack (kinds 17-19)
                                // whose attack box reaches its body. When it finishes opening it
                                // rolls a reward: below 10 a stat bonus (type 0, stat picked by
                                // popupOffset 0-4), below 40 resources 1-5, otherwise 20-51
                                // health.
                                case 13:
                                    if (isSpecialKind() && collidesWith(GameState.player)) {
                                        spawn(6, 6, 1, posX, posY - 5120);
                                        spawn(8, 8, 6, posX, posY - 5120);
                                        setAnimation(14, 0);
                                    }
                                    break;
                                case 14:
                                    if (frameEnded) {
                                        int roll = GameScreen.randomRange(0, 100);
                                        int reward = 2;
                                        if (roll < 10) {
                                            reward = 0;
                                        } else if (roll < 40) {
                                            reward = 1;
                                            showPopup(GameScreen.randomRange(1, 5), 1);
                                        }

                                        if (reward == 0) {
                                            popupOffset = GameScreen.randomRange(0, 4);
                                            showPopup(GameScreen.randomRange(1, 4), 0);
                                        } else if (reward == 2) {
                                            showPopup(GameScreen.randomRange(20, 51), 2);
                                        }

                                        setAnimation(15, 0);
                                    }
                                    break;
                                // Heals 50 (kind 19) or 10 (kind 20) through setStats add mode, so
                                // health stops at stats[7], then shows the amount and removes
                                // itself.
                                case 19:
                                case 20:
                                    if (overlapsBox(GameState.player.posX, GameState.player.posY, GameState.player.getBounds())) {
                                        int amount = kind == 19 ? 50 : 10;
                                        GameState.player.setStats(6, amount, true, null);
                                        popupValue = amount;
                                        popupType = 2;
                                        spawn(8, 8, 8, posX, posY + (getBounds()[1] << 8 >> 1));
                                        GameState.removeSprite(this);
                                    }
                                    break;
                                // Launches the player in kind 22 with upward speed params[0]
                                // pixels, on every tick the player's body overlaps it.
                                case 21:
                                    if (GameState.player.overlapsBox(posX, posY, getBounds())) {
                                        Actor player = GameState.player;
                                        player.setAnimation(22, 1);
                                        GameState.player.setVelocityY(-params[0]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                }
                // Kind 0 projectiles test against the player every tick, and tryStrike ignores
                // them while flag 8 is set. All category 6 effects are removed when their
                // animation ends.
                case 6 -> {
                    if (this.kind == 0) {
                        GameState.player.tryStrike(this);
                    }

                    if (frameEnded) {
                        if (owner != null) {
                            owner = null;
                        }

                        GameState.removeEffect(this);
                    }
                }
                // Kind 5 is the combo banner: with more than one hit it slides left 20 px per tick
                // (5120) down to x 210 px (53760), then resets the combo count when its animation
                // ends. Number popups are removed once their upward arc peaks (velY ≥ 0).
                case 8 -> {
                    if (damage <= 0 && popupValue <= 0) {
                        if (GameState.comboCount > 1 && this.kind == 5) {
                            if (posX > 53760) {
                                posX -= 5120;
                                if (posX <= 53760) {
                                    posX = 53760;
                                }
                            }

                            if (frameEnded) {
                                GameState.comboCount = 0;
                            }
                        } else if (this.kind == 7) {
                            if (frameEnded) {
                                GameState.hpEffectVisible = false;
                            }
                        } else if (this.kind == 6) {
                            if (frameEnded) {
                                GameState.removeEffect(this);
                            }
                        } else if (this.kind >= 1 && this.kind <= 3 && frameEnded) {
                            this.setAnimation(0, 0);
                        }
                    } else if (velY >= 0) {
                        GameState.removeEffect(this);
                    }
                }
                // Mini-boss. It pushes the player and can be hit except in kinds 4-6, and hits
                // bring no reaction animation (-1), so its attacks are not interrupted. Kind 0
                // waits 20 ticks within 160 px, then attacks up close (2, under 64 px) or at range
                // (3).
                case 15 -> {
                    if (!GameState.dialogOpen) {
                        if (kind != 5 && kind != 6) {
                            pushPlayer();
                            if (kind != 4) {
                                tryAttack(-1);
                            }
                        }

                        switch (kind) {
                            case 0:
                                turnToward(0);
                                if (isAlignedY() && isCloseX(40960) && incWaitTicks() > 20) {
                                    waitTicks = 0;
                                    if (isCloseX(16384)) {
                                        setAnimation(2, 0);
                                        break;
                                    }
                                    setAnimation(3, 0);
                                }
                                break;
                            case 2:
                            case 3:
                                // On frame 6 the camera shakes for 12 ticks and an effect spawns
                                // behind the mini-boss, offset by the attack box width. Kind 3's
                                // shockwave is a category 15 kind 6 that shares these stats and
                                // lasts 24 ticks.
                                if (frameIndex == 6) {
                                    GameState.cameraShakeYTicks = 12;
                                    if (kind == 2) {
                                        spawn(6, 6, 8, posX - (frameBox[2] - frameBox[0] << 8), posY);
                                    } else {
                                        spawn(15, 15, 6, posX - (frameBox[2] - frameBox[0] << 8), posY);
                                        scratch.stats = stats;
                                    }
                                }

                                if (GameState.player.collidesWith(this)) {
                                    GameState.player.tryStrike(this);
                                }

                                if (frameEnded) {
                                    setAnimation(0, 0);
                                }
                                break;
                            case 4:
                                if (frameEnded) {
                                    setAnimation(5, 0);
                                }
                                break;
                            case 5:
                                if (!GameState.dialogOpen && GameState.stage[0] == 2 && StageDialog.readTableByte(4, (byte) 16) != -1) {
                                    GameScreen.dialog.setPage(4);
                                }
                                break;
                            case 6:
                                if (incWaitTicks() > 24) {
                                    GameState.removeEffect(this);
                                    break;
                                }
                                if (GameState.player.collidesWith(this)) {
                                    GameState.player.tryStrike(this);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Save point: the first overlapping tick opens the save prompt with the player
                // idle, and grabbed blocks another prompt until the player leaves. The update
                // returns false while input is locked or a dialog is open.
                case 18 -> {
                    if (GameState.heroMode) {
                        return false;
                    }
                    switch (this.kind) {
                        case 8:
                            if (!GameState.lockInput && !GameState.dialogOpen) {
                                if (overlapsBox(GameState.player.posX, GameState.player.posY, GameState.player.getBounds())) {
                                    if (!grabbed) {
                                        GameState.player.queueKind(0);
                                        GameState.savePromptShowing = true;
                                        GameState.screen.resetAnimState();
                                        GameState.savePoint = this;
                                        grabbed = true;
                                        GameState.player.queueKind(0);
                                    }
                                    break;
                                }
                                grabbed = false;
                                break;
                            }
                            return false;
                        default:
                            break;
                    }
                }
                // Gauge shots. Kinds 0, 1 and 3 leave once off screen; kind 2 follows the player
                // until its animation ends.
                case 32 -> {
                    switch (this.kind) {
                        case 0:
                        case 1:
                        case 3:
                            // Kinds 0, 1 and 3 go to GameState.removeActor once they leave the
                            // screen area checked by isOnScreen.
                            if (!this.isOnScreen()) {
                                GameState.removeActor(this);
                            }
                            break;
                        case 2:
                            posX = GameState.player.posX;
                            posY = GameState.player.posY;
                            if (frameEnded) {
                                GameState.removeEffect(this);
                            }
                            break;
                        default:
                            break;
                    }
                }
                default -> {
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Damage this actor takes from attacker: attacker.stats[1] + randomRange(stats[4], stats[5]) -
     * this.stats[0], plus kindBonus by the player's kind when attacker is the player, or
     * levelBonus[settings[0]] otherwise. Example: 10 + 4 - 5 + 2 (kind 17) = 11. The result can be
     * zero or negative.
     */
    private int calcDamage(Actor attacker) {
        int baseA = attacker.stats[1];
        int minR = attacker.stats[4];
        int maxR = attacker.stats[5];
        int myStat = this.stats[0];
        int total = baseA + GameScreen.randomRange(minR, maxR) - myStat;
        int bonus;
        if (attacker == GameState.player) {
            switch (attacker.kind) {
                case 3 ->
                    bonus = kindBonus[3];
                case 4 ->
                    bonus = kindBonus[4];
                case 10 ->
                    bonus = kindBonus[5];
                case 17 ->
                    bonus = kindBonus[0];
                case 18 ->
                    bonus = kindBonus[1];
                case 19 ->
                    bonus = kindBonus[2];
                default ->
                    bonus = 0;
            }
        } else {
            bonus = levelBonus[GameState.stage[0]];
        }

        return total + bonus;
    }

    /**
     * Hit when GameState.collidesWith(this) reports a hit, or when the player is in an attack kind
     * and its attack box reaches this body. Damage and popups are applied and the combo advances.
     * At zero health, a category 3 enemy plays death kind 22, 23 or 24 (by id), the boss plays 9
     * and restores the level track, and others play 4. Otherwise the reaction id plays. AI flags
     * are cleared either way.
     */
    private boolean tryAttack(int id) {
        boolean inRange = GameState.collidesWith(this);
        if (!isAttacking() && !inRange) {
            return false;
        }
        if (!this.collidesWith(GameState.player) && !inRange) {
            return false;
        }

        actionFlags = 0;
        damage = this.calcDamage(GameState.player);
        if (!GameState.heroMode) {
            this.spawn(6, 6, 1, posX, posY - 5120);
        }

        if (damage > 0) {
            this.spawn(8, 8, 4, posX, posY + (this.getBounds()[1] << 8 >> 1));
        }

        if (++GameState.comboCount == 2) {
            GameState.comboSprite.setPosition(74240, 30720);
        }

        stats[6] -= damage;
        if (stats[6] <= 0) {
            if (category == 3) {
                if (id != -1) {
                    int deathAnim = 22;
                    if (id == 8) {
                        deathAnim = 23;
                    } else if (id == 15) {
                        deathAnim = 24;
                    }

                    this.setAnimation(deathAnim, 1);
                }
            } else if (category == 4) {
                this.setAnimation(9, 1);
                if (battleMusicOn) {
                    playMusic("/audio/level" + GameState.stage[0] + ".mid");
                    battleMusicOn = !battleMusicOn;
                }
            } else {
                this.setAnimation(4, 1);
            }
        } else {
            // With upgrade 3, each non-lethal special-kind hit also drops one coin.
            if (!GameState.heroMode && GameState.upgradeEnabled[3] && isSpecialKind()) {
                this.spawn(5, 5, 26, posX + (GameScreen.randomRange(-16, 16) << 8), posY + (GameScreen.randomRange(-16, 8) << 8));
                scratch.beginPickup();
            }

            GameState.comboSprite.setAnimation(5, 0);
            if (id != -1) {
                this.setAnimation(id, 1);
            }
        }

        if (isSpecialKind()) {
            this.spawn(8, 8, 6, posX, posY - 5120);
        }

        return true;
    }

    /**
     * Faces the player and restarts newKind when facing away. Ordinary actors do this only within
     * 16 px vertically; the boss does it at any height.
     */
    private void turnToward(int newKind) {
        if ((Math.abs(GameState.player.posY - posY) >> 8 < 16 || category == 4) && (posX < GameState.player.posX && !flags[0] || posX > GameState.player.posX && flags[0])) {
            flags[0] = !flags[0];
            velX = -velX;
            accelX = -accelX;
            this.setAnimation(newKind, 1);
            this.updateBounds();
        }
    }

    /**
     * Releases the shared effect actors and restores every static counter to its start value;
     * pendingKind -1 means no buffered combo.
     */
    public static final void resetStatics() {
        if (warnFx != null) {
            warnFx.kill();
            warnFx = null;
        }

        if (shieldFx != null) {
            shieldFx.kill();
            shieldFx = null;
        }

        if (burnFx != null) {
            burnFx.kill();
            burnFx = null;
        }

        if (healFx != null) {
            healFx.kill();
            healFx = null;
        }

        offsetX = 0;
        offsetY = -24;
        moved = false;
        waitCounter = 0;
        roundsLeft = 0;
        pendingKind = -1;
        aimStartX = aimStartY = 0;
        cooldown = 0;
        battleMusicOn = false;
    }

    /**
     * Chooses walk (1) after at least one held tick and clears the count; otherwise chooses idle.
     */
    private boolean consumeWait() {
        if (waitTicks >= 1) {
            nextKind = 1;
            waitTicks = 0;
            return true;
        }

        nextKind = 0;
        return false;
    }

    /**
     * A player request for kind 17 also activates the gauge at the time of the request, even if a
     * later request in the same tick replaces it.
     */
    private void queueKind(int newKind) {
        nextKind = newKind;

        if (GameState.player == this && nextKind == 17) {
            GameState.activateGauge();
        }
    }

    public static final void releaseFire() {
        fireHeld = false;
    }

    /**
     * The player takes a hit. Flag 8 blocks further hits until a recovery kind clears it. A
     * category 6 kind 0 shot hits from its own spot for levelDamage; other attackers use
     * calcDamage. The HP effect sits at hp * 108 / max + 64 px, so 50 of 100 gives 118 px. The
     * hurt kind depends on the attacker: mini-boss shots 16, other mini-boss hits 20, boss beam
     * 16, otherwise 13.
     */
    private void strike(Actor actor) {
        this.setFlag(8);
        GameState.shakeHud();
        int startX = this.posX;
        int startY = this.posY - 6400;
        if (actor.category == 6 && actor.kind == 0) {
            startX = actor.posX;
            startY = actor.posY;
        }

        actor.spawnChild(1, startX, startY, 0, 0);
        if (actor.category == 6 && actor.kind == 0) {
            this.damage = levelDamage[GameState.stage[0]];
        } else {
            this.damage = this.calcDamage(actor);
        }

        // The gauge grows by the computed damage even when it is zero or negative; health changes
        // only for positive damage.
        GameState.addGauge(this.damage);
        if (this.damage > 0) {
            this.spawn(8, 8, 4, posX, posY + (this.getBounds()[1] << 8 >> 1));
            this.setStats(6, -this.damage, true, null);
        }

        GameState.hpEffectVisible = true;
        int hpWidth = this.stats[6] * 108 / this.stats[7];
        GameState.hpEffectSprite.setPosition(hpWidth + 64 << 8, 10752);
        GameState.hpEffectSprite.setAnimation(7, 0);
        GameState.hudSprite.setAnimation(2, 0);
        if (this.stats[6] <= 0) {
            this.setAnimation(14, 1);
            this.setFlag(32);
            return;
        }

        int hurtAnim = 13;
        if (actor.category == 15) {
            if (actor.kind == 6) {
                hurtAnim = 16;
            } else {
                hurtAnim = 20;
            }
        } else if (actor.category == 4 && actor.kind == 5) {
            hurtAnim = 16;
        }

        this.setAnimation(hurtAnim, 1);
    }

    /**
     * Applies a hit only when flag 8 is clear and the attacker's attack box overlaps the player's
     * body.
     */
    private void tryStrike(Actor actor) {
        if (!this.hasFlag(8) && GameState.player.collidesWith(actor)) {
            this.strike(actor);
        }
    }

    public static final boolean isAttacking() {
        switch (GameState.player.kind) {
            case 3, 4, 10, 17, 18, 19 -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private static boolean isSpecialKind() {
        switch (GameState.player.kind) {
            case 17, 18, 19 -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * save copies the player's stats into the static backup; otherwise the backup is copied back
     * over target.stats, which must be allocated.
     */
    public static final void swapStats(boolean save, Actor target) {
        if (save) {
            System.arraycopy(target.stats, 0, statsBackup, 0, statsBackup.length);
            return;
        }
        System.arraycopy(statsBackup, 0, target.stats, 0, target.stats.length);
    }

    /**
     * Add mode changes one entry, then applies the caps in statCaps and stats[7] and a floor at 0.
     * Replace mode copies all eight values from src with no checks, and does nothing when src is
     * null.
     */
    public final void setStats(int index, int value, boolean add, int[] src) {
        if (stats == null) {
            return;
        }

        if (add) {
            stats[index] += value;
        } else {
            if (src == null) {
                return;
            }

            for (int i = 0; i < 8; ++i) {
                stats[i] = src[i];
            }
        }

        if (add) {
            if (stats[index] >= statCaps[index]) {
                stats[index] = statCaps[index];
            }

            if (index == 6 && stats[index] >= stats[7]) {
                stats[index] = stats[7];
            }

            if (stats[index] < 0) {
                stats[index] = 0;
            }
        }
    }

    /**
     * Changes health with no cap and no floor, unlike setStats and addStat.
     */
    public final void addHealth(int amount) {
        if (stats == null) {
            return;
        }

        stats[6] += amount;
    }

    public final void addStat(int index, int amount) {
        if (stats == null) {
            return;
        }

        stats[index] += amount;
        if (stats[index] >= statCaps[index]) {
            stats[index] = statCaps[index];
        }

        if (index == 6 && stats[index] >= stats[7]) {
            stats[index] = stats[7];
        }

        if (stats[index] < 0) {
            stats[index] = 0;
        }
    }

    /**
     * Moves vertically toward a gap of exactly 96 px from the player. When closer it moves up 4 px
     * per tick, or by the remainder once within 4 px; when farther it moves down 2 px per tick, or
     * by the remainder within 2 px. For example, a 95 px gap gives velY -1 px. Reaching 96 px
     * stops horizontal motion and, with flag set, sets flag 16.
     */
    private void alignHeight(boolean flag) {
        if (this.distanceY() == 24576) {
            this.setVelocityX(0);
            if (flag) {
                this.setFlag(16);
            }
        } else if (this.distanceY() < 24576) {
            if (24576 - this.distanceY() >= 1024) {
                this.setVelocityY(-4);
            } else {
                this.setVelocityY(-(Math.abs(24576 - this.distanceY()) >> 8));
            }
        } else if (this.distanceY() - 24576 >= 512) {
            this.setVelocityY(2);
        } else {
            this.setVelocityY(Math.abs(24576 - this.distanceY()) >> 8);
        }
    }

    private static void playMusic(String path) {
        GameState.musicPlayer.clear();
        GameState.musicPlayer.load(path);
        GameState.musicPlayer.play();
    }

    /**
     * Returns the count after incrementing and restarts from 0 if the int wrapped negative.
     */
    private int incWaitTicks() {
        ++waitTicks;
        if (waitTicks < 0) {
            waitTicks = 0;
        }

        return waitTicks;
    }

    private void setFlag(int mask) {
        actionFlags |= mask;
    }

    private void clearFlag(int mask) {
        actionFlags &= ~mask;
    }

    private boolean hasFlag(int mask) {
        if ((actionFlags & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * True when the target is left and flags[0] is clear, or the target is level or right and
     * flags[0] is set.
     */
    private boolean isFacingTarget(Actor target) {
        return (target.posX < this.posX ? 1 : 0) == (this.flags[0] ? 0 : 1);
    }

    /**
     * Loads the overlay only for ids 2-5 and only when none is loaded, so switching ids needs a
     * stop call in between. Errors are printed; the method returns false in every case.
     */
    public static final boolean setMonsterOverlay(int audioId, boolean stop) {
        try {
            if (!stop) {
                if ((audioId == 2 || audioId == 4 || audioId == 5 || audioId == 3) && monsterOverlay == null) {
                    monsterOverlay = new SeedAnimation();
                    monsterOverlay.loadDisabled = true;
                    monsterOverlay.load(animFiles[audioId]);
                    monsterOverlay.loadImage(seedFiles[audioId]);
                }
            } else if (monsterOverlay != null) {
                monsterOverlay.image = null;
                monsterOverlay = null;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always becomes category 5 whatever the first argument. The new sprite comes from that
     * category and the animation starts without loading motion, so the current velocity carries
     * over.
     */
    private void transformTo(int unused, int newKind) {
        this.category = 5;
        this.kind = newKind;
        if (this.sprite != null) {
            this.sprite = null;
        }

        this.sprite = GameState.findAnim(this.category, GameState.anims);
        this.setAnimation(this.kind, 0);
    }

    /**
     * Zero counts as sharing the sign of any value.
     */
    private static boolean sameSign(int a, int b) {
        if (a >= 0 && b >= 0 || a <= 0 && b <= 0) {
            return true;
        }

        return false;
    }

    private void beginPickup() {
        this.flags[2] = false;
        this.subState = 106;
        this.subTimer = 420;
    }

    /**
     * Pays the reward at once, then shows it as a popup. Type 2 adds health and type 1 resources.
     * Type 0 uses popupOffset: 1 raises stat 0, 2 raises health and its cap, 3 raises the damage
     * range, and other values raise stat 1.
     */
    private void showPopup(int value, int type) {
        this.popupValue = value;
        this.popupType = type;
        if (this.popupType == 2) {
            GameState.player.addStat(6, this.popupValue);
        } else if (this.popupType == 1) {
            GameState.addReward(0, this.popupValue);
        } else if (this.popupOffset == 1) {
            GameState.player.addStat(0, this.popupValue);
        } else if (this.popupOffset == 2) {
            GameState.player.addStat(6, this.popupValue);
            GameState.player.addStat(7, this.popupValue);
        } else if (this.popupOffset == 3) {
            GameState.player.addStat(5, this.popupValue);
            GameState.player.addStat(4, this.popupValue);
        } else {
            GameState.player.addStat(1, this.popupValue);
        }

        this.spawn(8, 8, 8, this.posX, this.posY + (this.getBounds()[1] << 8 >> 1));
    }

    /**
     * Story triggers. Most set a dialog page with the player forced idle, then hide this zone
     * (flags[3] false), which ends its updates so each fires once. Event 2 either shows its page
     * while table byte 2 is 0 or 1, or ends the game. Event 3 at stage 2 also hides categories 13
     * and 4 and category 5 kind 16 once table byte 5 passes 1 or reads -1.
     */
    private void triggerEvent(byte eventId) {
        switch (eventId) {
            case 0:
                if (StageDialog.readTableByte(3, (byte) 16) == 2) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    flags[3] = false;
                    GameState.player.queueKind(0);
                    return;
                }
                flags[3] = false;
                return;
            case 2:
                if (StageDialog.readTableByte(2, (byte) 16) < 2 && StageDialog.readTableByte(2, (byte) 16) != -1) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    GameState.player.queueKind(0);
                    return;
                }
                GameState.state = 3;
                GameState.musicPlayer.stop();
                return;
            case 3:
                if (GameState.areaFlags[GameState.stage[0]]) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    flags[3] = false;
                    GameState.player.queueKind(0);
                } else {
                    flags[3] = false;
                }
                if (GameState.stage[0] == 2 && (StageDialog.readTableByte(5, (byte) 16) > 1 || StageDialog.readTableByte(5, (byte) 16) == -1)) {
                    for (int index = 0; index < GameState.sprites.length; ++index) {
                        if (GameState.sprites[index] != null) {
                            if (GameState.sprites[index].category == 13) {
                                GameState.sprites[index].flags[3] = false;
                            } else if (GameState.sprites[index].category == 4) {
                                GameState.sprites[index].flags[3] = false;
                            } else if (GameState.sprites[index].category == 5 && GameState.sprites[index].kind == 16) {
                                GameState.sprites[index].flags[3] = false;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (StageDialog.readTableByte(4, (byte) 16) == -1 && StageDialog.readTableByte(5, (byte) 16) == 1) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    flags[3] = false;
                    GameState.player.queueKind(0);
                    return;
                }
                flags[3] = false;
                return;
            case 6:
                // Opens panel 8 only once, when no panel is open (stageDone), and writes table byte 8 = 2, which event 7
                // and boss kind 9 check.
                if (!StageDialog.stageDone && StageDialog.readTableByte(6, (byte) 16) == -1 && StageDialog.readTableByte(8, (byte) 16) == 0) {
                    GameState.player.queueKind(0);
                    StageDialog.writeTableByte(8, 2, (byte) 16);
                    StageDialog.showStage(8, 35, GameState.LARGE_PANEL_Y + 16 + GameScreen.textRenderer.getLineAdvance(), 170, GameState.LARGE_PANEL_HEIGHT - 32 - (GameScreen.textRenderer.getLineAdvance() << 1));
                    StageDialog.stageDone = true;
                    GameState.screen.resetAnimState();
                    flags[3] = false;
                    GameState.player.queueKind(0);
                    return;
                }
                if (StageDialog.readTableByte(8, (byte) 16) != 0) {
                    flags[3] = false;
                    return;
                }
                break;
            case 7:
                if (StageDialog.readTableByte(8, (byte) 16) == 2) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    flags[3] = false;
                    GameState.player.queueKind(0);
                    return;
                }
                break;
            case 9:
                if (StageDialog.readTableByte(8, (byte) 16) == 3) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    flags[3] = false;
                    GameState.player.queueKind(0);
                    return;
                }
                flags[3] = false;
                return;
            case 11:
                GameState.player.queueKind(0);
                GameState.player.setAnimation(0, 1);
                GameScreen.dialog.setPage(eventId);
                flags[3] = false;
                GameState.player.queueKind(0);
                return;
            case 12:
                GameState.player.queueKind(0);
                GameScreen.dialog.setPage(eventId);
                flags[3] = false;
                GameState.player.queueKind(0);
                return;
            case 14:
                if (StageDialog.readTableByte(4, (byte) 16) == 2) {
                    GameState.player.queueKind(0);
                    GameScreen.dialog.setPage(eventId);
                    flags[3] = false;
                    GameState.player.queueKind(0);
                    return;
                }
                flags[3] = false;
                break;
            default:
                break;
        }
    }
}
