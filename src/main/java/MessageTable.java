/**
 * The messages of the program by number. The texts are not part of this code, so a message is
 * its number.
 */
public class MessageTable {
    private static final MessageTable instance = new MessageTable();

    public static MessageTable getInstance() {
        return instance;
    }

    public String get(int number) {
        return String.valueOf(number);
    }
}
