package com.bravolor.mainmodel.screen.note;

/**
 * The user's note on a word.
 */
public class NoteItem {
}
