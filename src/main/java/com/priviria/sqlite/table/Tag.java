/*
 * Holds one tag row as four mutable fields, each with a getter and a setter; the setters store
 * values unchanged, so null strings and any position are accepted.
 */
package com.priviria.sqlite.table;

/**
 * One row of the tag table.
 */
public class Tag {
    private int id;
    private String name;
    private String color;
    private int position;

    public Tag() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }

    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
}
