package model;

/**
 * One page of the security level pager: an icon, a title and a description.
 */
public class LevelInfo {
    public int iconRes;
    public String title;
    public String description;

    public LevelInfo(int iconRes, String title, String description) {
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
    }
}
