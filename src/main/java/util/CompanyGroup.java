package util;

import java.util.ArrayList;

/**
 * A company heading of the accounts list with its accounts.
 */
public class CompanyGroup {
    public String name;
    public ArrayList<AccountItem> accounts = new ArrayList<>();
}
