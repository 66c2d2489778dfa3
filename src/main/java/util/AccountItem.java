package util;

/**
 * An account row under a company heading of the accounts list.
 */
public class AccountItem {
    public String nickname;
}
