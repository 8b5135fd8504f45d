package com.bravolor.mainmodel.others;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Tag handler for Html.fromHtml on an entry's HTML when only its text is wanted: a tag Html does
 * not know keeps its text and adds nothing.
 */
public class MyTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
