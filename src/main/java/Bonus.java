// A vehicle or pick-up; its level behaviour comes with the level-play work.
public class Bonus extends Actor {

    static int difficultyLevel;

    int mode;
    int[] stats;

    Bonus(int type, int x, int y, int[] params) {
        super(type, x, y, params);
    }

    void restore() {
    }

    void computeOffset(int[] out, int length, int angle) {
    }
}
