/**
 * The screen flash: run() counts flashTimer down while flashActive is set.
 */
public class Effects {

    static boolean flashActive;
    static int flashTimer;
}
