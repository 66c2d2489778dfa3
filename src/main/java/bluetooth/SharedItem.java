package bluetooth;

/**
 * One message of the sharing screen: its number, its text and who sent it.
 */
public class SharedItem {
    public int id;
    public String message;
    public String sender;

    public SharedItem(int id, String message, String sender) {
        this.id = id;
        this.message = message;
        this.sender = sender;
    }
}
