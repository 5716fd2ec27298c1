import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One figure on the battle map. Battlefield.loadMapData creates the units. Every call that starts
 * something sets its flag at once (moving, acting, hurt), because the canvas polls the flag in
 * the same frame; update, run once a frame from Battlefield.tick, plays the action and clears the
 * flag when it ends.
 */
public final class Unit {
    // Actions, and the animation groups drawn for them: dcren sequence group * 4 + facing.
    private static final byte IDLE = 0;
    private static final byte WALK = 1;
    private static final byte ATTACK = 2;
    private static final byte HURT = 3;
    private static final byte DIE = 4;

    // Length of each action in frames; an attack lands its hit on HIT_FRAME.
    private static final int WALK_FRAMES = 6;
    private static final int ATTACK_FRAMES = 10;
    private static final int HIT_FRAME = 6;
    private static final int HURT_FRAMES = 8;
    private static final int DIE_FRAMES = 16;

    /** Exp and energy a kill earns, by the victim's level. */
    public static final short[] expReward = {0, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28};
    public static final short[] energyReward = {0, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /** Exp needed to leave a level, by level - 1. */
    public static final short[] levelExp = {20, 45, 75, 110, 150, 200, 260, 330, 410, 500};
    /** What the level-up screen raises hp and attack to, by the new level. */
    public static final short[] maxHp = {0, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};
    public static final short[] maxAttack = {0, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28};

    public byte id;
    public int tileX;
    public int tileY;
    /** The foot point on the map, in map pixels. */
    public int pixelX;
    public int pixelY;
    /** Pixel lift of the cell the unit stands on. */
    public int elevation;
    /** 0 up-left, 1 down-right, 2 down-left, 3 up-right. */
    public byte facing;
    public int hp;
    public int energy;
    public int attack;
    public int exp;
    public byte level;
    /** Trap kind the unit can set, 1..3; -1 none. */
    public byte trapId;
    /** Pet: 0 eagle, 1 panda; -1 none. */
    public byte petId;
    public boolean hasSkill;
    public byte attackRange;
    public byte areaSize = 7;
    public Unit lockedTarget;

    public boolean moving;
    public boolean acting;
    public boolean hurt;
    public boolean deathDone;
    /** Set when a walk stops on a trap; trapKind holds the trap's kind. */
    public boolean onTrap;
    public byte trapKind;
    /** Frozen by a trap of kind 2. */
    public boolean frozen;
    /** Confused by a trap of kind 3. */
    public boolean confused;
    public boolean speaking;
    /** Shows the "!" mark over the unit. */
    public boolean alerted;
    /** Non-zero draws the unit bowed. */
    public byte bowState;
    public boolean casting;
    public byte idleAction = IDLE;
    public byte idleSequence = IDLE;

    private final Battlefield field;
    private byte action;
    private byte sequence;
    private int frame;
    /** The cells still to walk to, as byte[]{x, y, ..}. */
    private final Vector path = new Vector();
    private int fromX;
    private int fromY;
    private Unit target;
    private byte damage;
    private boolean special;

    /** Reads one unit record (see Battlefield.loadMapData) and enters the unit in the map. */
    Unit(Battlefield field, DataInputStream in) throws IOException {
        this.field = field;
        id = in.readByte();
        int side = in.readUnsignedByte();
        tileX = in.readUnsignedByte();
        tileY = in.readUnsignedByte();
        facing = in.readByte();
        level = in.readByte();
        hp = in.readShort();
        energy = in.readShort();
        attack = in.readShort();
        trapId = in.readByte();
        petId = in.readByte();
        hasSkill = in.readBoolean();
        attackRange = in.readByte();
        pixelX = centreX(tileX, tileY);
        pixelY = centreY(tileY);
        elevation = field.lift(tileX, tileY);
        // The loader gives a unit of the other side, where there is one.
        lockedTarget = this;
        Battlefield.units.put("" + id, this);
        if (side == 0) {
            field.playerUnits.addElement(this);
        } else if (side == 1) {
            field.enemyUnits.addElement(this);
        }
    }

    private int centreX(int x, int y) {
        return x * field.tileWidth + (y & 1) * field.tileWidth / 2 + field.tileWidth / 2;
    }

    private int centreY(int y) {
        return y * field.tileHeight / 2 + field.tileHeight / 2;
    }

    /**
     * Walks to each cell of the list in turn, one neighbouring cell at a time, so the cells may
     * be neighbours (a path) or far apart (waypoints). An enemy stops on the first trap it steps
     * on, with onTrap and trapKind set; the trap is used up.
     */
    public void followPath(Vector cells) {
        path.removeAllElements();
        for (int i = 0; i < cells.size(); i++) {
            path.addElement(cells.elementAt(i));
        }
        moving = true;
        nextStep();
    }

    private void nextStep() {
        while (!path.isEmpty()) {
            byte[] cell = (byte[]) path.elementAt(0);
            if (cell[0] == tileX && cell[1] == tileY) {
                path.removeElementAt(0);
                continue;
            }
            byte dir = Battlefield.direction(tileX, tileY, cell[0], cell[1]);
            byte[] next = field.adjacentTile(tileX, tileY, dir, false);
            if (next == null) {
                // Along an edge the straight step leaves the map; the other diagonal toward the
                // cell does not.
                int da = cell[0] + (cell[1] + 1) / 2 - (tileX + (tileY + 1) / 2);
                int db = cell[0] - cell[1] / 2 - (tileX - tileY / 2);
                dir = dir < 2 ? (byte) (db < 0 ? 2 : 3) : (byte) (da < 0 ? 0 : 1);
                next = field.adjacentTile(tileX, tileY, dir, false);
            }
            facing = dir;
            fromX = pixelX;
            fromY = pixelY;
            tileX = next[0];
            tileY = next[1];
            elevation = field.lift(tileX, tileY);
            setAction(WALK);
            return;
        }
        moving = false;
        setAction(IDLE);
    }

    /**
     * Plays the attack in the facing the caller has set; the hit lowers the target's hp and makes
     * it hurt before acting clears. The target may be null. A special attack also shows the
     * canvas's light effect on the target.
     */
    public void startAttack(boolean special, Unit target, byte damage) {
        this.special = special;
        this.target = target;
        this.damage = damage;
        acting = true;
        setAction(ATTACK);
    }

    public void takeDamage(byte damage) {
        hp -= damage;
        hurt = true;
        setAction(HURT);
    }

    /**
     * Springs the trap the unit stopped on: kind 1 costs amount hp; every kind plays the hurt
     * reaction (the canvas then freezes or confuses the unit for kinds 2 and 3).
     */
    public void triggerTrap(byte amount) {
        if (trapKind == 1) {
            hp -= amount;
        }
        onTrap = false;
        hurt = true;
        setAction(HURT);
    }

    /** Plays the trap reaction alone (the scripted trap step); the code passed is not used. */
    public void playTrapReaction(byte code) {
        hurt = true;
        setAction(HURT);
    }

    /** Ends the unit's part in a pet attack. */
    public void finishAttack() {
        acting = false;
        setAction(IDLE);
    }

    /** Pays for the pet attack. */
    public void payPetAttack() {
        energy -= 10;
    }

    public void setAlerted(boolean alerted) {
        this.alerted = alerted;
    }

    /**
     * Starts the death animation from its first frame; deathDone is set when it ends. The canvas
     * calls it when the unit dies, and a script when it takes the unit off the scene.
     */
    public void startDying() {
        path.removeAllElements();
        moving = false;
        acting = false;
        hurt = false;
        setAction(DIE);
    }

    /** With true, takes the unit off its side, the id table and the map at once. */
    public void setDead(boolean dead) {
        if (dead) {
            field.playerUnits.removeElement(this);
            field.enemyUnits.removeElement(this);
            Battlefield.units.remove("" + id);
            if (field.unitGrid[tileY * field.columns + tileX] == id) {
                field.unitGrid[tileY * field.columns + tileX] = -128;
            }
        }
    }

    /** What the unit does (IDLE, WALK, ...), from its first frame; the animation follows. */
    public void setAction(byte action) {
        this.action = action;
        sequence = action;
        frame = 0;
    }

    /** The animation group drawn, from its first frame, whatever the unit does. */
    public void setSequence(byte sequence) {
        this.sequence = sequence;
        frame = 0;
    }

    /** One frame of the current action. */
    void update() {
        frame++;
        switch (action) {
            case WALK:
                pixelX = fromX + (centreX(tileX, tileY) - fromX) * frame / WALK_FRAMES;
                pixelY = fromY + (centreY(tileY) - fromY) * frame / WALK_FRAMES;
                if (frame >= WALK_FRAMES) {
                    if (field.traps[tileX][tileY] != 0 && field.enemyUnits.contains(this)) {
                        trapKind = field.traps[tileX][tileY];
                        field.traps[tileX][tileY] = 0;
                        onTrap = true;
                        path.removeAllElements();
                    }
                    nextStep();
                }
                break;
            case ATTACK:
                if (frame == HIT_FRAME && target != null) {
                    target.takeDamage(damage);
                }
                if (frame >= ATTACK_FRAMES) {
                    acting = false;
                    setAction(IDLE);
                }
                break;
            case HURT:
                if (frame >= HURT_FRAMES) {
                    hurt = false;
                    setAction(IDLE);
                }
                break;
            case DIE:
                if (frame >= DIE_FRAMES) {
                    deathDone = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the unit with its foot point at (x, y), turned to dir, from the canvas's dcren sprite.
     * With animate the animation also moves on one frame (where no tick runs).
     */
    public void draw(Graphics g, int x, int y, byte dir, boolean animate) {
        Sprite sprite = field.canvas.unitSprite.sprite;
        int group = sequence;
        int time = frame;
        if (bowState != 0 && action == IDLE) {
            // Bowed: the first frame of the fall, held.
            group = DIE;
            time = 0;
        }
        int seq = group * 4 + dir;
        int total = 0;
        for (int s = 0; s < sprite.stepCounts[seq]; s++) {
            total += sprite.sequenceSteps[seq][(s << 1) + 1];
        }
        // The death animation stops on its last frame; the others loop.
        time = group == DIE ? Math.min(time, total - 1) : time % total;
        int step = 0;
        while ((time -= sprite.sequenceSteps[seq][(step << 1) + 1]) >= 0) {
            step++;
        }
        sprite.drawFrame(g, x, y, false, false, sprite.getFrameIndex(seq, step));
        if (alerted) {
            g.setColor(0xffff00);
            g.drawString("!", x, y - 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (special && acting && target != null) {
            field.canvas.lightEffect.drawAndAdvance(g, target.pixelX + field.offsetX, target.pixelY + field.offsetY - target.elevation);
        }
        if (animate) {
            frame++;
        }
    }

    /** Draws the icon of a trap kind (1..3). */
    public void drawTrapIcon(Graphics g, int x, int y, int trap) {
        field.canvas.trapIcons.drawCell(g, x, y, 1, trap);
    }

    /** Direct control: a direction key turns the unit and steps it to that neighbour if free. */
    public void handleKey(int keyCode, int gameAction) {
        byte dir;
        switch (gameAction) {
            case Canvas.UP:
                dir = 0;
                break;
            case Canvas.DOWN:
                dir = 1;
                break;
            case Canvas.LEFT:
                dir = 2;
                break;
            case Canvas.RIGHT:
                dir = 3;
                break;
            default:
                return;
        }
        if (moving) {
            return;
        }
        facing = dir;
        byte[] next = field.adjacentTile(tileX, tileY, dir, false);
        if (next != null && !field.isBlocked(next[0], next[1], true, false)) {
            Vector step = new Vector();
            step.addElement(next);
            followPath(step);
        }
    }

    /**
     * Called on every key release while the unit is the canvas's active one. A key walk is a
     * single step, so there is nothing to stop, and a walk the canvas started must go on.
     */
    public void releaseKey() {
    }

    /** Stores level, exp, hp, energy and attack in the record store "unit", keyed by id. */
    public void saveState() throws Exception {
        Cipher store = new Cipher();
        store.open("unit");
        store.put(id + "level", "" + level);
        store.put(id + "exp", "" + exp);
        store.put(id + "hp", "" + hp);
        store.put(id + "energy", "" + energy);
        store.put(id + "attack", "" + attack);
        store.close();
    }

    /** Takes back what saveState stored; a value never stored stays as the map gave it. */
    void loadState() throws Exception {
        Cipher store = new Cipher();
        store.open("unit");
        level = (byte) Cipher.readInt(id + "level", level);
        exp = Cipher.readInt(id + "exp", exp);
        hp = Cipher.readInt(id + "hp", hp);
        energy = Cipher.readInt(id + "energy", energy);
        attack = Cipher.readInt(id + "attack", attack);
        store.close();
    }
}
