import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[][] anchors;
    public static final int[] workVector;
    public static final int[] auxVector;
    static GloftBIAH midlet;
    public static int frameCounter = 0;
    private static int clipSet = 0;
    public static long frameTimeNanos = 0;
    public static int difficulty = 0;
    static String currentText;
    public static String[] helpLines;
    public static byte[] saveData;

    public static int[] cameraPos;
    private static int[] minCameraPos;

    static int scrollX;
    static int scrollY;
    static int pendingC;
    static int pendingD;
    static int pendingE;

    private static int cursorIndex = 0;
    private static int colOffset = 0;
    private static boolean hasSavedGame = false;

    public static boolean busy = false;

    private static int[] heroC;
    private static int currentTask = 0;
    private static String[] textLines;
    private static byte[][] frameData;
    private static byte[][] animationSheets;
    private static int bulletSpeed;
    private static Actor currentFrame;
    static int selectedTab;

    private static int[] animDelay;
    private static int[] animLoops;
    private static int[] animStart;
    private static int[] animEnd;
    private static Actor[][] actorGroups;
    private static int[][] spriteOffsets;

    /**
     * This interprets the byte script of one group, using animLoops as the read offset, animDelay
     * as the end offset and animEnd as the wait counter. It first updates every live actor in the
     * group, then runs instructions until a wait, a rewind, a task switch or the end.
     */
    private static void runActorScript(boolean instant, int group) {
        // A script is stopped only when its counter sits exactly at the end and no wait is
        // pending. A Wait as the last instruction therefore still holds the task for its full
        // count.
        if (animLoops[group] == animDelay[group] && animEnd[group] == 0) {
            stopTask(group);
            return;
        }

        for (int slot = 0; slot < 100; slot++) {
            Actor actor;
            // Actors with flag 0x20000000 are skipped and get no update this tick.
            if ((actor = actorGroups[group][slot]) != null && (actor.flags & 0x20000000) == 0) {
                actor.updateState();
                actor.updatePosition();
                // Only actors spawned with kind 1 (changed to 66 below) are tested against the
                // hero's bounds.
                if (actor.kind == 66) {
                    Actor hero = actor;
                    actor.updateBounds();
                    if (Actor.intersects(hero.bounds, Actor.game.getBounds())) {
                        Actor.game.onTouched();
                    }
                }
            }
        }

        while (true) {
            // A pending wait uses up one call per count, and it does so before any instruction
            // runs. With Wait(3), the call that reads it and the next two calls return here, and
            // the fourth call goes on with the script. With instant set the wait is cleared, but
            // this call still returns.
            if (animEnd[group] > 0) {
                animEnd[group]--;
                if (instant) {
                    animEnd[group] = 0;
                    return;
                }
                return;
            }

            if (animLoops[group] >= animDelay[group]) {
                break;
            }
            // This is kept so that opcode 41 can rewind to the start of its own instruction.
            // animStart is decremented there as well, so a retry is not counted twice.
            int opStart = animLoops[group];
            int extra = 0;
            byte opcode;
            try {
                // The index is incremented before the array is read, so a failed read has already
                // moved the counter past the bad byte; this tick then stops with no instruction
                // run.
                opcode = saveData[animLoops[group]++];
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            animStart[group]++;

            switch (opcode) {
            case 21: {
                int spriteIndex;
                // All three forms of opcode 21 take 8 operand bytes, so the counter ends in the
                // same place whichever form runs: index, kind or unused, tag or kind, x (2), y
                // (2), flags or unused.
                if ((spriteIndex = saveData[animLoops[group]++] & 0xff) == 100) {
                    animLoops[group]++;
                    int kind = saveData[animLoops[group]++] & 0xff;
                    short posX = readShort(saveData, animLoops[group]);
                    animLoops[group] += 2;
                    short posY = readShort(saveData, animLoops[group]);
                    animLoops[group] += 2;
                    animLoops[group]++;
                    int tag = 0;
                    showMessageAt(helpLines[kind], posX, posY);
                    break;
                }
                if (spriteIndex == 99) {
                    int kind = saveData[animLoops[group]++] & 0xff;
                    int tag = saveData[animLoops[group]++] & 0xff;
                    short posX = readShort(saveData, animLoops[group]);
                    animLoops[group] += 2;
                    short posY = readShort(saveData, animLoops[group]);
                    animLoops[group] += 2;
                    int flags = saveData[animLoops[group]++] & 0xff;
                    Actor.game.playAction(flags, kind, tag, (int)posX, (int)posY);
                    break;
                }
                int kind = saveData[animLoops[group]++] & 0xff;
                int tag = saveData[animLoops[group]++] & 0xff;
                short posX = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                short posY = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                int flags = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].New(").append(kind).append(", ").append(tag).append(", ")
                        .append(posX).append(", ").append(posY).append(", ").append(flags).append(");").toString();
                // Positions are kept in 8.8 fixed point, so x 10 is stored as 2560.
                actorGroups[group][spriteIndex] = new Actor(tag, (int)posX << 8, (int)posY << 8, flags);
                if (kind == 1) {
                    actorGroups[group][spriteIndex].kind = 66;
                    break;
                }
                actorGroups[group][spriteIndex].kind = 55;
                break;
            }
            case 22: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].Delete();").toString();
                actorGroups[group][spriteIndex] = null;
                break;
            }
            case 23: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                int flagValue = readInt(saveData, animLoops[group]);
                animLoops[group] += 4;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].AddFlags(0x").append(Integer.toHexString(flagValue))
                        .append(");").toString();
                actorGroups[group][spriteIndex].flags |= flagValue;
                break;
            }
            case 24: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                int flagValue = readInt(saveData, animLoops[group]);
                animLoops[group] += 4;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].RemoveFlags(0x").append(Integer.toHexString(flagValue))
                        .append(");").toString();
                actorGroups[group][spriteIndex].flags &= ~flagValue;
                break;
            }
            case 26: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                int animNo = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetAnim(").append(animNo).append(");").toString();
                actorGroups[group][spriteIndex].setAnimation(animNo);
                break;
            }
            case 27: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                int animNo = saveData[animLoops[group]++] & 0xff;
                int offsetIndex = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetAnimEx(").append(animNo).append(", ").append(offsetIndex)
                        .append(");").toString();
                // The base added here is set per slot by opcode 46.
                actorGroups[group][spriteIndex].setAnimation(animNo + spriteOffsets[group][offsetIndex]);
                break;
            }
            case 29: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].ApplyAnimOff();").toString();
                break;
            }
            case 41: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("WaitEndAnim(").append(spriteIndex).append(");").toString();
                // If the animation is still running, the counter is rewound so the same wait runs
                // again next call.
                if (instant || actorGroups[group][spriteIndex].isAnimationDone()) {
                    break;
                }
                // not finished yet: rewind to this instruction and retry next tick
                animLoops[group] = opStart;
                animStart[group]--;
                return;
            }
            case 11: {
                short posX = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                short posY = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                int speed = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Camera.MoveTo(").append(posX).append(", ").append(posY).append(", ").append(speed).append(");")
                        .toString();
                // The target is in 8.8 fixed point and the scroll starts from the current camera.
                // Speed 0 snaps the camera at once.
                pendingC = (int)posX << 8;
                pendingD = (int)posY << 8;
                scrollX = cameraPos[0] << 8;
                scrollY = cameraPos[1] << 8;
                if (speed == 0) {
                    scrollX = pendingC;
                    scrollY = pendingD;
                }
                pendingE = speed;
                if (speed == 0) {
                    setCameraPos(scrollX >> 8, scrollY >> 8);
                }
                break;
            }
            case 30: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                short posX = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                short posY = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetPos(").append(posX).append(", ").append(posY)
                        .append(");").toString();
                actorGroups[group][spriteIndex].position[0] = (int)posX << 8;
                actorGroups[group][spriteIndex].position[1] = (int)posY << 8;
                break;
            }
            case 31: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                short posX = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                short posY = readShort(saveData, animLoops[group]);
                animLoops[group] += 2;
                actorGroups[group][spriteIndex].velocity[0] = (int)posX << 8;
                actorGroups[group][spriteIndex].velocity[1] = (int)posY << 8;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetSpeed(").append(posX).append(", ").append(posY)
                        .append(");").toString();
                break;
            }
            case 33: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                int paletteNo = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetPalette(").append(paletteNo).append(");").toString();
                ((Actor) actorGroups[group][spriteIndex]).palette = paletteNo;
                break;
            }
            case 42: {
                int waitTicks = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Wait(").append(waitTicks).append(");").toString();
                animEnd[group] = waitTicks;
                break;
            }
            case 43: {
                int eventId = saveData[animLoops[group]++] & 0xff;
                int eventArg = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("Event(").append(eventId).append(", ").append(eventArg).append(");").toString();
                triggerEvent(eventId, eventArg, group, instant);
                break;
            }
            case 46: {
                int spriteIndex = saveData[animLoops[group]++] & 0xff;
                int baseValue = saveData[animLoops[group]++] & 0xff;
                new StringBuffer().append("SetAnimBase(").append(spriteIndex).append(", ").append(baseValue).append(");").toString();
                // This index selects an offset slot for opcode 27, not an actor.
                spriteOffsets[group][spriteIndex] = baseValue;
                break;
            }
            case 44: {
                scheduleTask(saveData[animLoops[group]++] & 0xff, 0);
                // The task is scheduled and the rest of this script is left for later calls, even
                // when instant is set.
                return;
            }
            default: {
                // An unknown opcode moves the counter by its single byte only, so the bytes after
                // it are read as the next opcodes.
                new StringBuffer().append("ERROR !!! (Instr: ").append(animStart[group]).append(",  OpCodePos: ").append(animLoops[group])
                        .append("/").append(animDelay[group]).append(")").toString();
                break;
            }
            }
            // Reaching the end only returns here; the task itself is stopped by the check at the
            // top on the next call.
            if (animLoops[group] == animDelay[group]) {
                return;
            }
        }
    }

    /**
     * This runs one script event. arg has a different meaning for each eventId, and group selects
     * the actor table that events 9, 10, 41, 42 and 47 index.
     */
    static void triggerEvent(int eventId, int arg, int group, boolean instant) {
        new StringBuffer().append("TriggerEvent(").append(eventId).append(", ").append(arg).append(")...").toString();
        if (eventId == -1) {
            return;
        }
        if (eventId == 5) {
            scheduleTask(arg, 0);
            return;
        }
        if (eventId == 1) {
            Actor hero = Actor.game;
            int effectId = 10 + arg;
            // Only one clue effect is kept: the previous one is cleared if its slot still holds
            // kind 37. The alternate sprite is used while the hero is in state 13.
            if (Actor.effectSlots[Hero.clewEffectIndex] != null && Actor.effectSlots[Hero.clewEffectIndex].kind == 37) {
                Actor.effectSlots[Hero.clewEffectIndex] = null;
            }
            if (hero.state == 13) {
                Hero.clewEffectIndex = Actor.spawnEffect(Hero.clewSpriteAlt, 1, hero, effectId, 15);
            }
            else {
                Hero.clewEffectIndex = Actor.spawnEffect(Hero.clewSprite, 1, hero, effectId, 15);
            }
            new StringBuffer().append("EVENT_CLEW_SYSTEM, ").append(arg).toString();
            return;
        }
        if (eventId == 0) {
            switch (arg) {
            case 0: {
                Actor.game.setLife(1);
                return;
            }
            case 1: {
                Actor.game.setAction(1);
                return;
            }
            case 2: {
                // 8388608 is 0x800000, the same bit that case 3 sets.
                Actor.game.flags = (Actor.game.flags & ~8388608);
                return;
            }
            case 3: {
                Actor.game.flags |= 0x800000;
                return;
            }
            case 4: {
                Actor.game.setLife(255);
                Actor.game.flags = (Actor.game.flags & ~8388608);
                Actor.game.resetState();
                Actor.game.clearStateFlag(64);
                Actor.game.clearStateFlag(16384);
                return;
            }
            default: {
                new StringBuffer().append("Unknown param in EVENT_HERO").append(arg).toString();
                return;
            }
            }
        }
        if (eventId == 2) {
            switch (arg) {
            case 0: {
                setCameraMode(0);
                return;
            }
            case 1: {
                setCameraMode(1);
                return;
            }
            default: {
                new StringBuffer().append("Unknown param in EVENT_CAMERA_MODE").append(arg).toString();
                return;
            }
            }
        }
        if (eventId == 56) {
            Actor.applyStage(arg);
            return;
        }
        if (eventId == 3) {
            Actor.applyScene(arg);
            return;
        }
        if (eventId == 4) {
            bulletSpeed = arg;
            new StringBuffer().append("enable Mode changed.").append(bulletSpeed).toString();
            return;
        }
        if (eventId == 6) {
            // helpLines is indexed from 1 here, so arg 0 would read index -1.
            showMessage(helpLines[arg - 1], true);
            return;
        }
        if (eventId == 7) {
            // A missing actor, an out-of-range index or a non-Npc actor is ignored here.
            try {
                ((Npc)Actor.actors[arg]).talk();
            }
            catch (Exception ex) {}
            return;
        }
        if (eventId == 8) {
            int[] heroPos = Actor.game.position;
            Actor marker;
            (marker = new Actor(18, 1, heroPos[0], heroPos[1], (byte) 0, (byte) 29)).params = new int[1];
            marker.params[0] = arg;
            Actor.addActor(marker);
            return;
        }
        if (eventId == 9) {
            ((Actor) actorGroups[group][arg]).palette = 1;
            return;
        }
        if (eventId == 10) {
            ((Actor) actorGroups[group][arg]).palette = 2;
            return;
        }
        if (eventId == 11) {
            int frameIndex = arg;
            setCameraMode(4);
            currentFrame = Actor.actors[frameIndex];
            return;
        }
        if (eventId == 24) {
            // Values of arg other than 0 and 1 do nothing.
            if (arg == 1) {
                selectedTab = 0;
                handleSoftKey();
            }
            else if (arg == 0) {
                pushState();
            }
            return;
        }
        if (eventId == 25) {
            stopTasks(arg, group);
            return;
        }
        if (22 == eventId) {
            Actor.game.selectItem(arg);
            return;
        }
        if (40 == eventId) {
            (Hero.sequenceActors = new Actor[2])[0] = Actor.createAt(Actor.game.sprite, Actor.game.position, arg);
            Hero.sequenceActors[0].activate();
            Hero.sequenceActors[1] = Actor.createAt(Actor.game.sprite, Actor.game.position, arg + 1);
            Hero.sequenceActors[1].activate();
            Hero.sequenceStep = 0;
            Hero.sequenceInput = -1;
            Actor.game.setStateFlag(16384);
            Actor.game.setAction(2);
            Actor.game.state = 18;
            return;
        }
        if (18 == eventId) {
            if (Actor.game.state == 18) {
                // This is valid only during the sequence started by event 40 (state 18). arg 10
                // clears a running timer, and any other arg records an input and restarts the
                // timer.
                if (arg != 10) {
                    Hero.sequenceInput = arg;
                    Hero.sequenceTimer = 10000;
                }
                else if (Hero.sequenceTimer > 0) {
                    Hero.sequenceTimer = 0;
                    return;
                }
            }
            else {
                Actor.game.playAction(arg, -1, 120, -1, -1);
            }
            return;
        }
        if (23 == eventId) {
            if (Actor.actors[arg] != null
                    && Actor.relation(Actor.game.position, Actor.actors[arg].position) == 1) {
                Hero.pullPath = Actor.createPath();
                Actor.computeDirection(Hero.pullDirection, Actor.game.position, Actor.actors[arg].position);
                Actor.game.resetState();
                Actor.game.state = 11;
            }
            return;
        }
        if (52 == eventId) {
            Actor.game.facing = (byte) arg;
            Actor.game.resetState();
            return;
        }
        if (eventId == 26) {
            if (arg == 1) {
                Hero.lockedControls = true;
                return;
            }
            Hero.lockedControls = false;
            return;
        }
        if (eventId == 27 || eventId == 28 || eventId == 29) {
            // Events 27 and 28 set behavior 3 and 4; event 29 sets 127.
            if (Actor.isValidId(arg)) {
                if (eventId == 27) {
                    Actor.actors[arg].behavior = 3;
                    return;
                }
                if (eventId == 28) {
                    Actor.actors[arg].behavior = 4;
                    return;
                }
                Actor.actors[arg].behavior = 127;
            }
            return;
        }
        if (eventId == 30) {
            Actor victim;
            if ((victim = Actor.actors[arg]) != null) {
                Actor.sendMessage(4, victim);
                victim.vars[5] |= 2;
                victim.vars[2] = pendingC;
                victim.vars[3] = pendingD;
                // The offsets are in 8.8 fixed point: 16640 is 65 px and 15360 is 60 px past the
                // pending camera target set by opcode 11.
                victim.vars[2] += 16640;
                victim.vars[3] += 15360;
            }
            return;
        }
        if (eventId == 31) {
            Actor controlled;
            // This acts only on an actor marked with bit 2 by event 30. 536870912 is 0x20000000.
            if ((controlled = Actor.actors[arg]) != null && hasBits(controlled.vars[5], 2)) {
                Actor.game.clearStateFlag(536870912);
                setCameraMode(0);
                controlled.vars[5] = 0;
                controlled.state = 10;
            }
            return;
        }
        if (eventId == 32) {
            Actor character;
            (character = (Npc)Actor.actors[arg]).resetState();
            character.vars[22] = 0;
            return;
        }
        if (eventId == 33) {
            Actor character = (Npc)Actor.actors[arg];
            character.vars[22] = 1;
            return;
        }
        if (eventId == 35) {
            if (!instant) {
                if (Actor.countActors(Actor.effectSlots, 41) < 2) {
                    int[] spawnPos;
                    (spawnPos = new int[2])[0] = (cameraPos[0] << 8) + randomInRange(8320, 24960);
                    spawnPos[1] = (cameraPos[1] << 8) + 33280;
                    int[] fallVelocity = new int[2];
                    addScaledVector(816, anchors[0], fallVelocity);
                    Actor drop;
                    (drop = new Actor(15, 1, spawnPos, (byte) 41)).lifeTime = 76800;
                    copyVector2(drop.velocity, fallVelocity);
                    drop.vars[1] = arg;
                    Actor.addActor(drop);
                }
            }
            return;
        }
        if (eventId == 36) {
            // arg is masked to 0..255 before the lookup. The agent's params are read as trap
            // settings, and speed and range are shifted into 8.8 fixed point.
            Actor agent = Actor.actors[arg & 255];
            int[] instruction = agent.params;
            Actor player = Hero.player;
            Hero.trapOrigin = cloneVector2(player.position);
            Hero.trapSpeed = instruction[3] << 8;
            Hero.trapMode = instruction[2];
            Hero.trapCount = instruction[6];
            Hero.trapRange = instruction[4] << 8;
            Hero.trapDelay = instruction[5];
            Hero.trapTimer = 0;
            player.state = 17;
            Hero.trapVariant = instruction[1];
            Hero.trapKind = instruction[0];
            Hero.trapPhase = 0;
            player.startAnimation(Hero.trapKind, false);
            clearVector2(player.velocity);
            return;
        }
        if (eventId == 37) {
            Actor agent = Actor.actors[arg & 255];
            int[] instruction = agent.params;
            int[] pos = makeVector2(instruction[0] << 8, instruction[1] << 8);
            int baseVel = instruction[3] << 8;
            Actor drop;
            Actor.addActor(drop = new Actor(1, 0xa6, pos, (byte) 43));
            // The velocity points from the spawn point toward the hero, scaled to a length of
            // baseVel.
            int[] delta = differenceVector2(Actor.game.position, pos);
            int[] dir = new int[2];
            normalizeVector2(delta, dir);
            scaleVector2InPlace(baseVel, dir);
            copyVector2(drop.velocity, dir);
            // vars[1] is the number of ticks needed to cover the distance at baseVel. For example,
            // 100 px (25600) at speed 4 (1024) gives 25. A zero instruction[3] makes this divide
            // by zero.
            drop.vars[1] = magnitude2D(delta) / baseVel;
            drop.vars[2] = instruction[2];
            return;
        }
        if (eventId == 38) {
            colOffset = arg;
            // arg picks one bit, and arg 2, 4, 6 and 8 also add a second bit. For example, arg 2
            // gives 0x404 and arg 8 gives 0x900.
            cursorIndex = (1 << colOffset);
            if (cursorIndex == 4) {
                cursorIndex |= 0x400;
            }
            else if (cursorIndex == 16) {
                cursorIndex |= 0x1000;
            }
            else if (cursorIndex == 64) {
                cursorIndex |= 0x2000;
            }
            else if (cursorIndex == 256) {
                cursorIndex |= 0x800;
            }
            clipSet = 0;
            busy = true;
            hasSavedGame = false;
            (heroC = cloneVector2(Hero.player.position))[1] = Hero.player.bounds[1];
            currentTask = -1;
            return;
        }
        if (eventId == 39) {
            finishTask(arg);
            return;
        }
        if (eventId == 43) {
            startTransition(arg);
            return;
        }
        if (eventId == 41) {
            if (actorGroups[group][arg] == null) {
                return;
            }
            ((Actor) actorGroups[group][arg]).renderFlags = (((Actor) actorGroups[group][arg]).renderFlags | 0x1);
            return;
        }
        if (eventId == 42) {
            // Only this event checks that the group array exists.
            if (actorGroups[group] == null) {
                return;
            }
            if (actorGroups[group][arg] == null) {
                return;
            }
            ((Actor) actorGroups[group][arg]).renderFlags = (((Actor) actorGroups[group][arg]).renderFlags & ~0x1);
            return;
        }
        if (eventId == 45) {
            // This equals arg * 4; for example, arg 10 sets a minimum of 40.
            int phase = (arg << 3) / 2;
            minCameraPos[0] = phase;
            return;
        }
        if (eventId == 46) {
            int phase = (arg << 3) / 2;
            minCameraPos[1] = phase;
            return;
        }
        if (eventId == 47) {
            actorGroups[group][arg].setStateFlag(4096);
            return;
        }
        if (eventId == 48) {
            // arg is masked to 0..255, so the countdown is at most 255000.
            Actor.game.countdown = (arg & 255) * 1000;
            showMessage(":", true);
            return;
        }
        // Event 55 is accepted and does nothing. Ids not listed fall through with no effect.
        if (eventId == 55) {
            return;
        }
        if (eventId == 50) {
            playSound(arg, 1, false, 1);
        }
        else if (eventId == 51) {
            playSound(arg, 1, true, 1);
        }
        else if (eventId == 53) {
            Actor compass;
            (compass = new Actor(14, 33, 65, 65, (byte) 0, (byte) 64)).state = arg;
            compass.lifeTime = 2559744;
            compass.screenFixed = true;
            compass.setStateFlag(64);
            Actor.addActor(compass);
        }
        else if (eventId == 57) {
            Hero.endingTriggered = true;
        }
    }
}
