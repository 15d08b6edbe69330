package tutoring.framework.tools;

public class BitTool {

    /**
     * True when every bit of flag is set in value.
     */
    public static boolean isIncluded(int value, int flag) {
        return (value & flag) == flag;
    }
}
