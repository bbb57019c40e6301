/*
 * Checks that a memo body survives a save and load in RichTextEditor. Each test fills an editor
 * through the toolbar or the editor's insert methods, takes the string buildEditData writes, and
 * loads it into a new editor through restoreDecoData to compare the two. Block kinds appear in the
 * saved string as markers written with Unicode escapes (txt, che, tim). The tests compare whole
 * strings, so any change to that format fails here. One ARE_Toolbar per test is shared and moved
 * into each new layout, and each new editor replaces the activity's content.
 */
package com.priviria.lib.richeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priviria.decodiary.R;
import com.priviria.lib.are.AREditText;
import com.priviria.lib.are.spans.AreUrlSpan;
import com.priviria.lib.are.styles.toolbar.ARE_Toolbar;
import com.priviria.lib.checklistview.models.CheckListView;
import com.priviria.lib.textspan.RoundedBackgroundSpan;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the memo body: what is saved by buildEditData comes back by restoreDecoData. */
@RunWith(RobolectricTestRunner.class)
public class RichTextEditorTest {

    private Activity activity;
    private ARE_Toolbar toolbar;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the toolbar and editors are created, so they take their styled attributes
        // from AppTheme.
        activity.setTheme(R.style.AppTheme);
        toolbar = new ARE_Toolbar(activity);
    }

    /**
     * Loads html with restoreDecoData(html, false) before attaching the toolbar, then lays the
     * toolbar above the editor in a new vertical layout set as the activity's content.
     */
    private RichTextEditor editor(String html) {
        RichTextEditor editor = new RichTextEditor(activity);
        editor.setActivity(activity);
        editor.restoreDecoData(html, false);
        editor.setAREToolbar(toolbar);
        // A view can have only one parent, so the toolbar is taken out of the previous editor's
        // layout first; otherwise addView throws.
        if (toolbar.getParent() != null) ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar);
        root.addView(editor);
        activity.setContentView(root);
        return editor;
    }

    private static ViewGroup body(RichTextEditor editor) {
        return (ViewGroup) editor.getChildAt(0);
    }

    /**
     * Looks from the body's second child on and returns the first view of the asked type; if none
     * matches, the AssertionError names the type.
     */
    private static <T extends View> T child(RichTextEditor editor, Class<T> type) {
        for (int i = 1; i < body(editor).getChildCount(); i++) {
            if (type.isInstance(body(editor).getChildAt(i))) return type.cast(body(editor).getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Presses the button at that index in the toolbar's second child, the row that the inline
     * comments below label bold, italic, underline and colour.
     */
    private void click(int button) {
        ((ViewGroup) toolbar.getChildAt(1)).getChildAt(button).performClick();
    }

    @Test
    public void stylesAndLinksSurviveSaveAndLoad() {
        RichTextEditor editor = editor("");
        AREditText edit = child(editor, AREditText.class);
        edit.requestFocus();
        edit.setText("Hello big world");
        // Characters 0 to 5 are Hello; 6 to 9 below are big and 10 to 15 are world.
        edit.setSelection(0, 5);
        click(0);                       // bold
        edit.setSelection(6, 9);
        click(1);                       // italic
        click(4);                       // colour: the palette, then its first colour
        ((ViewGroup) ((ViewGroup) toolbar.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        edit.setSelection(10, 15);
        click(2);                       // underline
        // typing at the end of "world" goes on underlined unless switched off; bold is switched on
        edit.setSelection(15);
        click(2);
        click(0);
        // With the caret at 15 after the two toggles, the appended ! is bold and not underlined,
        // giving <u>world</u><b>!</b>.
        edit.getText().insert(15, "!");
        edit.setSelection(0);
        editor.insertLink("Docs", "example.com");

        String html = edit.getHtml();
        assertTrue(html, html.contains("<b>Hello</b>") && html.contains("<u>world</u><b>!</b>")
                && html.contains("<i>") && html.contains("color=\"#E53935\"")
                && html.startsWith("<a href=\"http://example.com\">Docs</a>"));

        // Loads the saved data into a second editor; text, HTML and the link's URL must all come
        // back the same.
        RichTextEditor copy = editor(editor.buildEditData());
        AREditText restored = child(copy, AREditText.class);
        assertEquals(edit.getText().toString(), restored.getText().toString());
        assertEquals(html, restored.getHtml());
        assertEquals("http://example.com", restored.getText().getSpans(0, 4, AreUrlSpan.class)[0].getURL());
    }

    @Test
    public void checklistKeepsItemsAndCheckedState() {
        Utils.pref.edit().putBoolean("todo_bottom", true).commit();
        RichTextEditor editor = editor("");
        editor.insertChecklist("Shopping", "#E47DF9");
        CheckListView list = child(editor, CheckListView.class);
        ((EditText) list.getChildAt(1).getChildAt(1)).setText("milk");
        // Enter on the first item adds a second item row at index 2, which then gets the next
        // text.
        list.editorActionEnter(list.getChildAt(1));
        ((EditText) list.getChildAt(2).getChildAt(1)).setText("eggs");
        // checked items move below the others (todo_bottom)
        ((CheckBox) list.getChildAt(1).getChildAt(0)).performClick();

        String html = editor.buildEditData();
        // The saved order, eggs then milk, is the list after the checkbox tap, not the typing
        // order.
        assertTrue(html, html.startsWith("\u3014che\u3015Shopping\u2015#E47DF9\u3014\uff04\u3015"
                + "\u3014 \u3015 eggs\u3014\uff05\u3015\u3014v\u3015 milk"));
        // itemNoteString gives the plain form: the title line, then [  ] or [v] for each item.
        assertEquals("Shopping\n[  ]  eggs\n[v]  milk", editor.itemNoteString(0));
        assertEquals(html, editor(html).buildEditData());

        // a checklist saved without items opens, and in edit mode has a line to type in
        RichTextEditor empty = editor("\u3014che\u3015Empty\u2015#E47DF9\u3014\uff04\u3015");
        empty.editMode();
        // Child 0 plus the one empty item row that edit mode adds.
        assertEquals(2, child(empty, CheckListView.class).getChildCount());
    }

    @Test
    public void timeStampsKeepTheirOrderAndColour() {
        Utils.pref.edit().putBoolean("note_timestamp_auto", true).commit();
        RichTextEditor editor = editor("");
        editor.insertTimeView("09:30 pm", "#E47DF9");
        editor.insertTimeView("08:15 am", "#4FC3F7");

        String html = editor.buildEditData();
        // The 09:30 pm stamp was inserted first, yet the saved data begins with 08:15 am, so
        // stamps are ordered by time and not by insertion.
        assertTrue(html, html.startsWith("\u3014tim\u301508:15 am\u2015#4FC3F7"));
        assertTrue(html, html.contains("\u3014tim\u301509:30 pm\u2015#E47DF9"));
        assertEquals(editor.itemTimeArray(), editor(html).itemTimeArray());

        // blocks saved out of order are written back sorted, each with its text and separators
        String late = "\u3014tim\u301509:30 pm\u2015#E47DF9\u3014\u2235\u3015\u3014txt\u3015evening";
        String early = "\u3014tim\u301508:15 am\u2015#4FC3F7\u3014\u2235\u3015\u3014txt\u3015morning";
        assertEquals(early + "\u3014\u2235\u3015" + late, editor.buildTimeViewData(late + "\u3014\u2235\u3015" + early));
    }

    @Test
    public void searchHighlightIsCountedAndNotSaved() {
        RichTextEditor editor = editor("\u3014txt\u3015Big bag big");
        String saved = editor.buildEditData();
        // Two matches in Big bag big show that the query's leading spaces are dropped and case is
        // ignored: Big at 0 and big at 8 match, and bag does not.
        assertEquals(2, editor.findAllMatches("  big"));
        Spanned text = child(editor, AREditText.class).getText();
        assertEquals(2, text.getSpans(0, text.length(), RoundedBackgroundSpan.class).length);
        assertEquals(saved, editor.buildEditData());
        editor.clearMatches();
        // The same Spanned read before clearMatches no longer holds any highlight, so the spans
        // are removed from that text in place.
        assertEquals(0, text.getSpans(0, text.length(), RoundedBackgroundSpan.class).length);
    }
}
