/*
 * A plain holder for one note: its own id, the id of the word it belongs to, the text, a position
 * and two timestamps, with getters and setters and no logic. dictItem is public and stays null
 * until someone sets it, while itemId is what ties the note to its word.
 */
package com.bravolor.mainmodel.screen.note;

import com.bravolor.mainmodel.helper.DictItem;

/**
 * The user's note on a word. Dates are Unix seconds.
 */
public class NoteItem {
    private int id;
    /**
     * The word's id, apart from id, which is the note's own.
     */
    private int itemId;
    private String note;
    private int position;
    private int createdDate;
    private int updateDate;
    public DictItem dictItem;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    public int getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(int updateDate) {
        this.updateDate = updateDate;
    }
}
