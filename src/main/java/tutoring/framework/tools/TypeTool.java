package tutoring.framework.tools;

public class TypeTool {

    /**
     * Parses a decimal int, as query parameters carry it. Null, blank or non-numeric text gives 0.
     */
    public static int toInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
