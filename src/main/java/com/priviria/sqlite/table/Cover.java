package com.priviria.sqlite.table;

/**
 * The drawer cover row (always id 1). avatar is a photo file name under PathUtils.DIRECTORY_PHOTO,
 * "" when there is none.
 */
public class Cover {
    private int id;
    private String avatar;
    private String name;

    public Cover() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
