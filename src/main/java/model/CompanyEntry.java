package model;

/**
 * One row of the company table. The spinners show it through toString, which gives the name.
 */
public class CompanyEntry {
    public int id;
    public String name;
    public int website;

    public CompanyEntry(int id, String name, int website, String createdAt, String updatedAt) {
        this.id = id;
        this.name = name;
        this.website = website;
    }

    @Override
    public String toString() {
        return name;
    }
}
