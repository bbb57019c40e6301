package com.priviria.sqlite.table;

/**
 * One row of the memo table. html holds the body segments joined by 〔∵〕, note the plain text,
 * created/edited "yyyy-MM-dd HH:mm:ss", bgColor "color―pattern", font a file name under
 * PathUtils.DIRECTORY_FONT. favorite 1 = favorite, trashed 1 = in the trash.
 */
public class Memo {
    private int id;
    private String html;
    private String note;
    private String created;
    private String edited;
    private String bgColor;
    private String font;
    private int favorite;
    private int trashed;

    public Memo() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getHtml() { return html; }
    public void setHtml(String html) { this.html = html; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }

    public String getEdited() { return edited; }
    public void setEdited(String edited) { this.edited = edited; }

    public String getBgColor() { return bgColor; }
    public void setBgColor(String bgColor) { this.bgColor = bgColor; }

    public String getFont() { return font; }
    public void setFont(String font) { this.font = font; }

    public int getFavorite() { return favorite; }
    public void setFavorite(int favorite) { this.favorite = favorite; }

    public int getTrashed() { return trashed; }
    public void setTrashed(int trashed) { this.trashed = trashed; }
}
