package bluetooth;

/**
 * One message of the sharing screen: its text and who sent it.
 */
public class SharedItem {
    public String message;
    public String sender;

    public SharedItem(int id, String message, String sender) {
        this.message = message;
        this.sender = sender;
    }
}
