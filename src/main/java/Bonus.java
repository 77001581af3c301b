/**
 * A pick-up (scene type 1, first param 100 + what) or a vehicle (type 11); params as in Actor. A
 * pick-up the hero touches gives its amount, scaled by difficultyLevel (3 easiest to 0 hardest),
 * and goes. A vehicle the hero touches becomes the hero's (fire boards it, Hero); it moves at
 * stats[0] px a frame, stats[1] counts its rides, stats[2] its lives: each time its hit points
 * run out it loses one and is mended, and with none left it blows up and throws the hero out.
 */
public class Bonus extends Actor {

    static int difficultyLevel;

    // the vehicle's kind, from its scene record: 0 on the ground, 1 in the air (the camera then
    // centres on its position less the way to computeOffset's point 32 px ahead of it, that is
    // 32 px behind it, and frames no enemies)
    int mode;
    int[] stats;

    Bonus(int type, int x, int y, int[] params) {
        super(type, x, y, params);
        if (type == 11) {
            graphics = getSprite(params[0]);
            hp = maxHp = params[1];
            stats = new int[] {params[3], 0, params[2]};
            mode = params[4];
        } else {
            graphics = getSprite(params[2]);
        }
    }

    // A saved vehicle is the hero's ride again.
    void restore() {
        hero.vehicle = this;
        hero.state = 13;
    }

    // out becomes the point length units away from the vehicle's position, at angle degrees from
    // its facing.
    void computeOffset(int[] out, int length, int angle) {
        GameCanvas.scaleVector(length, GameCanvas.rotateIndex(facing) + angle, out);
        out[0] += position[0];
        out[1] += position[1];
    }

    void updateState() {
        animate();
        if (hitTimer > 0) {
            hitTimer--;
        }
        Hero h = hero;
        if (h.state == 1 || !intersects(bounds, h.bounds)) {
            return;
        }
        if (type == 11) {
            if (h.state != 13) {
                h.vehicle = this;
                h.markerAnim = 1;
            }
            return;
        }
        int amount = params[1] * (2 + difficultyLevel) / 4;
        if (params[0] == 100) {
            h.setLife(h.hp + amount);
        } else if (params[0] == 101) {
            h.setStat(2, h.weaponSlot[1] + amount, true);
        } else if (params[0] == 102) {
            h.setStat(4, h.itemSlot[1] + params[1], false);
        } else {
            h.weaponSlot[0] = 6;
            h.setStat(2, h.weaponSlot[2], true);
        }
        remove();
    }

    void hurt(int damage) {
        hp -= damage;
        hitTimer = 4;
        if (hp > 0) {
            return;
        }
        hp = maxHp;
        if (--stats[2] > 0) {
            return;
        }
        remove();
        blast(position);
        hero.resetState();
        hero.vehicle = null;
    }
}
