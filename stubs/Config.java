// Plain stand-in for the in-game promotion of other games ("more games"), an ad service:
// it lists the categories that the MIDlet's app properties name and opens none of them itself.
import javax.microedition.midlet.MIDlet;

public class Config {

    public static MIDlet midlet;
    public static String version;
    public static String gameUrlTemplate;
    public static boolean hasUrlTemplate;
    public static String operatorUrl;
    public static String ptText;
    public static int categoryCount;
    public static int[] categoryList;
    public static String[] categoryUrls;
    public static String[][] listGameCodes;
    public static int[][] listValues;
    public static int[][] listStates;
    public static int[] listSizes;
    public static boolean extraItems;
    public static int entryCount;

    // the promotion screen (state 16)
    public static String title;
    public static int selectedIndex = -1;
    public static int scrollPos;
    public static int itemCount;
    public static int defaultValue;
    public static byte[] saveData = new byte[1];
    public static int flagA;
    public static int flagB;
    public static int counter;
    public static int[] values;
    public static int respawnTimer;
    public static boolean keySetupPending;
    // opened by the MIDlet on exit
    public static String nextUrl;

    public static boolean isValid(String s, int minLength) {
        return s != null && s.length() >= minLength;
    }

    // Records category index when the property lists code; its URL is the template with the
    // code in place of XXXX.
    public static void addCategory(int index, String code, int minLen, String property, String urlTemplate) {
        String list = midlet.getAppProperty(property);
        if (!isValid(list, minLen) || list.indexOf(code) < 0) {
            return;
        }
        String url = urlTemplate;
        int at;
        if (url != null && (at = url.indexOf("XXXX")) >= 0) {
            url = url.substring(0, at) + code + url.substring(at + 4);
        }
        categoryList[categoryCount++] = index;
        categoryUrls[index] = url;
    }

    public static String findCategory(String list, String code, String url) {
        return list != null && list.indexOf(code) >= 0 ? url : null;
    }

    // Keeps the codes the property lists.
    public static void addGameList(int index, String[] codes, int a, int b, int c, String property) {
        String list = midlet.getAppProperty(property);
        String[] found = new String[codes.length];
        int n = 0;
        for (int i = 0; list != null && i < codes.length; i++) {
            if (list.indexOf(codes[i]) >= 0) {
                found[n++] = codes[i];
            }
        }
        listGameCodes[index] = new String[n];
        System.arraycopy(found, 0, listGameCodes[index], 0, n);
        listValues[index] = new int[n];
        listStates[index] = new int[n];
        listSizes[index] = n;
    }

    // One key a frame on the promotion screen; true when the screen is done.
    public static boolean assignKey(int keyIndex) {
        itemCount = categoryCount;
        if (selectedIndex < 0 && itemCount > 0) {
            selectedIndex = 0;
        }
        switch (keyIndex) {
        case 26:
            return true;
        case 25:
            if (selectedIndex >= 0 && selectedIndex < itemCount
                    && isValid(categoryUrls[categoryList[selectedIndex]], 1)) {
                nextUrl = categoryUrls[categoryList[selectedIndex]];
            }
            return true;
        case 21:
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            return false;
        case 32:
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
            }
            return false;
        default:
            return false;
        }
    }
}

// The loader's name for the same module.
class Igp extends Config {
}
