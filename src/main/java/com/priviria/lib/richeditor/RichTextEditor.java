/*
 * Builds a scrolling note editor as a vertical list of child views: a header at index 0, then
 * rich-text edits, images, videos, audio players, time stamps and checklists. Each insert splits
 * the focused edit at the cursor and places the new view between the head and the tail. Backspace,
 * animated removals and mergeEditText join neighbouring edits again. buildEditData walks the
 * children into a tagged, separator-joined string, and restoreDecoData with addItemAtIndexR turns
 * that string back into views. The insert and save name lists compare media added in this session
 * with media still present, so the delete methods can remove files no longer used. setActivity and
 * setAREToolbar supply the activity and editorBar that click, focus and player code rely on.
 */
package com.priviria.lib.richeditor;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priviria.diary.DecoAddActivity;
import com.priviria.decodiary.R;
import com.priviria.lib.are.AREditText;
import com.priviria.lib.are.events.CustomMovementMethod;
import com.priviria.lib.are.spans.AreUrlSpan;
import com.priviria.lib.are.styles.toolbar.ARE_Toolbar;
import com.priviria.lib.audiorecorder.AudioPlayback;
import com.priviria.lib.bitmap.BitmapUtils;
import com.priviria.lib.checklistview.models.CheckListView;
import com.priviria.lib.checklistview.models.CheckListViewItem;
import com.priviria.lib.checklistview.models.ChecklistManager;
import com.priviria.lib.jzvd.JZMediaManager;
import com.priviria.lib.jzvd.JZVideoPlayer;
import com.priviria.lib.jzvd.JZVideoPlayerStandard;
import com.priviria.lib.simplecropview.animation.SimpleValueAnimator;
import com.priviria.lib.simplecropview.animation.SimpleValueAnimatorListener;
import com.priviria.lib.simplecropview.animation.ValueAnimatorV14;
import com.priviria.lib.textspan.RoundedBackgroundSpan;
import com.priviria.sync.GoogleDriveUtils;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextEditor extends NestedScrollView {

    /**
     * Used only in view mode. viewMode attaches it to each edit's touch listener, and
     * DoubleTabGestureListener passes a double tap to the hosting DecoAddActivity.
     */
    private final GestureDetector gestureDetector;
    private LayoutInflater inflater;
    private LayoutTransition mTransitioner;
    /**
     * Set through setActivity and null until then; animations, MediaPlayer sources, players, audio
     * playback and checklist managers all read it.
     */
    private Activity activity;

    /**
     * One toolbar shared by all edits, rebound to whichever edit gains focus.
     */
    private ARE_Toolbar editorBar;
    /**
     * Holds every item in display order. Child 0 is the header inflated in the constructor, so
     * nearly every loop here starts at 1 and index 1 is the first content slot.
     */
    private LinearLayout allLayout;

    /**
     * The edit that each insert splits or writes into. It changes through the focus listener in
     * createEditText and by direct assignment wherever code moves focus; clearFocusEditor clears
     * focus but leaves it set.
     */
    private AREditText lastFocusEdit;
    //被移除View的索引，合并layout时候会用到
    private int disappearingImageIndex = 0;
    /**
     * Index just after the new media, set by insertImage and insertVideo. When a batch ends,
     * nextImageIndex and nextVideoIndex search forward from here for the edit that takes focus.
     */
    private int focusEditIndex = 0;

    /**
     * Position in imageArray for the batch in progress, shared by image and video batches. A value
     * above 0 makes addImageViewAtIndex and addVideoAtIndex add a spacer edit, and
     * addVideoAtIndexR puts imageIndex + 1 into generated video names.
     */
    private int imageIndex = 0;
    /**
     * Child index of the time view last tapped, stored by its click listener so a later
     * updateTimeView or removeTimeView acts on that view; both check that the view still carries
     * the time tag.
     */
    private int timeViewIndex = 0;
    /**
     * Child index of the checklist whose header was last tapped, used the same way by
     * updateTodoHeader and removeChecklist.
     */
    private int todoViewIndex = 0;
    /**
     * Paths of the current batch, replaced as a whole by insertImage(ArrayList) or
     * insertVideo(ArrayList).
     */
    private ArrayList<String> imageArray = new ArrayList<String>();

    /**
     * Image, video and audio pieces from the data passed to restoreDecoData, tag included.
     * deleteAddFiles keeps the images and audio named here and deletes other inserted ones.
     */
    public ArrayList<String> mMediaArray = new ArrayList<>();
    /**
     * insertImages, insertVideoNames and insertAudios gather every media name added to the layout,
     * including restored, replaced and reordered ones, and are the candidates for deletion.
     */
    public ArrayList<String> insertImages = new ArrayList<String>();
    /**
     * The save lists are cleared and refilled by buildEditData with what the layout holds at that
     * moment. The deleteUnused methods delete inserted names missing from them, so buildEditData
     * has to run first.
     */
    public ArrayList<String> saveImages = new ArrayList<String>();
    public ArrayList<String> insertVideoNames = new ArrayList<String>();
    public ArrayList<String> saveVideoPaths = new ArrayList<String>();
    public ArrayList<String> saveVideoNames = new ArrayList<String>();
    public ArrayList<String> insertAudios = new ArrayList<String>();
    public ArrayList<String> saveAudios = new ArrayList<String>();
    /**
     * The data string last passed to restoreDecoData; empty until then.
     */
    public String mHtml = "";

    public Typeface typeface;
    /**
     * Created on first use by setupAnimatorIfNeeded and then reused by every image scale toggle.
     */
    private SimpleValueAnimator mAnimator = null;


    public RichTextEditor(Context context) {
        this(context, null);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds allLayout, attaches it as the single scroll child and inflates the header into it at
     * index 0, then adds the first edit. Utils.fontSize and typeface are set before addFirstEdit
     * because createEditText applies both.
     */
    public RichTextEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        // Lets allLayout stretch to the viewport, so the last edit with MATCH_PARENT height can
        // fill the empty space below the content.
        setFillViewport(true);

        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        allLayout.setPadding(0, 0, 0, Utils.sp2px(8));
        setupLayoutTransitions();

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(allLayout, params);
        inflater.inflate(R.layout.deco_add_header, allLayout, true);
        gestureDetector = new GestureDetector(context, new DoubleTabGestureListener());

        // Global font size from the note_font preference, default 16 sp, which createEditText
        // applies to every new edit.
        Utils.fontSize = Utils.pref.getInt("note_font", 16);

        typeface = defaultTypeface();
        addFirstEdit();
    }

    /**
     * The first edit uses MATCH_PARENT height so a fresh note's only edit fills the screen, and it
     * becomes lastFocusEdit.
     */
    private void addFirstEdit() {
        LinearLayout.LayoutParams firstEditParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        AREditText firstEdit = createEditText();
        allLayout.addView(firstEdit, firstEditParam);
        lastFocusEdit = firstEdit;
    }

    /**
     * 初始化AllLayout的LayoutTransition动画
     */
    private void setupLayoutTransitions() {
        // A single transition object is kept so methods can detach it with
        // setLayoutTransition(null) around silent add and remove steps and then attach it again.
        mTransitioner = new LayoutTransition();
        allLayout.setLayoutTransition(mTransitioner);
        mTransitioner.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                                        int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                                      int transitionType) {
                // CHANGE_DISAPPEARING ends for the siblings that move up after removeChildView
                // takes a view out. Waiting until no transition is running makes mergeEditText run
                // once the layout has settled, using the index stored in disappearingImageIndex.
                if (!transition.isRunning() && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    mergeEditText();
                }
            }
        });
        // 300 ms for every animated change; removeChildView ignores removals while a transition
        // runs.
        mTransitioner.setDuration(300);
    }

    /**
     * 合并相邻的EditText，并删除被隐藏的EditText
     */
    public void mergeEditText() {
        // After a removal at disappearingImageIndex, the views that were just above and just below
        // the removed one now sit at index - 1 and index.
        View preView = allLayout.getChildAt(disappearingImageIndex - 1);
        View nextView = allLayout.getChildAt(disappearingImageIndex);
        // Two adjacent edits are folded into the upper one. Otherwise focus goes to whichever
        // neighbour is an edit, the lower one first.
        if (preView != null && preView instanceof AREditText
                && nextView != null && nextView instanceof AREditText) {

            // Monitoring is stopped on all edits while text is replaced, and restarted after
            // editLayoutParams.
            areStopMonitor();
            AREditText preEdit = (AREditText) preView;
            AREditText nextEdit = (AREditText) nextView;
            Editable preText = preEdit.getEditableText();
            Editable nextText = nextEdit.getEditableText();

            // Join rules: when both are non-empty the result is pre, newline, next, so "ab" and
            // "cd" become "ab\ncd"; an empty next keeps pre; an empty pre keeps next unchanged.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder("");
            if (nextText.length() > 0) {
                if (preText.length() > 0) {
                    stringBuilder.append(preText).append("\n").append(nextText);
                    nextText = stringBuilder;
                }
            } else {
                nextText = preText;
            }

            // With the transition detached, removing nextEdit is not animated and raises no
            // CHANGE_DISAPPEARING that would call this method again.
            allLayout.setLayoutTransition(null);
            allLayout.removeView(nextEdit);

            preEdit.setText(nextText);
            preEdit.requestFocus();
            preEdit.setSelection(preText.length());

            allLayout.setLayoutTransition(mTransitioner);

            // The removed lower edit may have been the last one, so layout params are recomputed
            // to let the new last edit fill the space.
            editLayoutParams();
            areStartMonitor();
        } else if (nextView instanceof AREditText) {
            // Only one neighbour is an edit: focus goes to the start of the lower one, or else to
            // the end of the upper one.
            AREditText nextEdit = (AREditText) nextView;
            nextEdit.requestFocus();
            nextEdit.setSelection(0);
        } else if (preView instanceof AREditText) {
            AREditText preEdit = (AREditText) preView;
            preEdit.requestFocus();
            preEdit.setSelection(preEdit.getEditableText().length());
        }
    }

    /**
     * 查找焦点
     */
    private void onBackspacePress(AREditText oldEdit) {
        // Acts only when the selection end is at position 0. The key listener returns false in
        // every case, so the EditText still handles the key itself.
        if (oldEdit.getSelectionEnd() != 0) return;

        int editIndex = allLayout.indexOfChild(oldEdit);
        View preView = allLayout.getChildAt(editIndex - 1);
        // A view that is not found has index -1, and getChildAt then gives null, so nothing
        // happens.
        if (preView == null) return;

        // Directly under the header: an empty edit that is not the last one is removed and focus
        // goes to the first edit; any other case does nothing.
        if (preView == allLayout.getChildAt(0)) {
            if (oldEdit.length() == 0 && oldEdit != getLastEdit()) {
                allLayout.removeView(oldEdit);
                setFirstEditFocus();
            }
        } else if (preView instanceof AREditText) {
            // Edit above: this edit's text is appended to it as a plain String and the cursor
            // lands at the join, so "ab" above "cd" gives "abcd" with the cursor at 2. The removal
            // runs with the transition detached so no merge is triggered.
            String oldText = oldEdit.getText().toString();
            AREditText preEdit = (AREditText) preView;
            String preText = preEdit.getText().toString();
            allLayout.setLayoutTransition(null);
            allLayout.removeView(oldEdit);
            allLayout.setLayoutTransition(mTransitioner);
            preEdit.setText(preText + oldText);
            preEdit.requestFocus();
            preEdit.setSelection(preText.length(), preText.length());
            lastFocusEdit = preEdit;
        } else {
            View prePreView = allLayout.getChildAt(editIndex - 2);
            if (oldEdit.length() == 0 && oldEdit != getLastEdit()) {
                allLayout.removeView(oldEdit);
            }
            if (prePreView instanceof AREditText) {
                AREditText preEdit = (AREditText) prePreView;
                preEdit.requestFocus();
                preEdit.setSelection(preEdit.length());
                lastFocusEdit = preEdit;
            } else {
                AREditText editView = createEditText();
                editView.setText(new SpannableStringBuilder(""));
                allLayout.addView(editView, editIndex - 1);
                editView.requestFocus();
                lastFocusEdit = editView;
            }
        }
    }

    /**
     * 在指定位置插入文本输入框，focus为1时设为当前焦点输入框
     */
    private void addEditTextAtIndex(int index, Editable editStr, int focus) {
        // Added with the transition detached, so it appears without animation. focus == 1 makes it
        // lastFocusEdit without requesting focus; any other value leaves lastFocusEdit alone.
        AREditText editText = createEditText();
        editText.setText(editStr);
        allLayout.setLayoutTransition(null);
        allLayout.addView(editText, index);
        allLayout.setLayoutTransition(mTransitioner);
        if (focus == 1) {
            lastFocusEdit = editText;
        }
    }

    /**
     * 生成文本输入框
     */
    private AREditText createEditText() {
        // Every edit gets the current typeface and Utils.fontSize and two listeners. Gaining focus
        // rebinds the shared toolbar to this edit, and a delete key-down goes to onBackspacePress.
        AREditText editText = (AREditText) inflater.inflate(R.layout.deco_add_edittext, null);
        editText.setTypeface(typeface);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        // editorBar must already be set by setAREToolbar, since this listener calls it on every
        // focus gain.
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                lastFocusEdit = (AREditText) view;
                editorBar.setEditText(lastFocusEdit);
                lastFocusEdit.setFixedToolbar(editorBar);
            }
        });
        editText.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    onBackspacePress((AREditText) view);
                }
            }
            // Returning false leaves the key to the EditText, so onBackspacePress only rearranges
            // views around the normal delete.
            return false;
        });
        return editText;
    }

    /**
     * 批量插入图片
     */
    public void insertImage(ArrayList<String> images) {
        // Starts a batch: resets imageIndex, stores the list and inserts the first item, and
        // nextImageIndex chains the rest. An empty list throws from get(0).
        imageIndex = 0;
        imageArray = images;
        insertImage(images.get(0));
    }

    /**
     * The first image of a batch splits lastFocusEdit at the cursor. Example: "hello world" at
     * index 3 with the cursor at 6 leaves "hello" at 3, the image at 4 and "world" at 5, with
     * focusEditIndex 5.
     */
    private void insertImage(String imagePath) {
        areStopMonitor();
        // A focused checklist first hands focus to the edit after it, so lastFocusEdit names an
        // edit below the checklist before it is read.
        ifChecklistViewHasFocus();
        Editable focusEditText = lastFocusEdit.getEditableText();
        int selectionStart = lastFocusEdit.getSelectionStart();
        Editable headText = rtrim(focusEditText.subSequence(0, selectionStart));
        int editIndex = allLayout.indexOfChild(lastFocusEdit);

        // If the edit is empty or holds only whitespace before the cursor, the image goes above it
        // at editIndex. The edit shifts to editIndex + 1 and keeps its text untouched.
        if (focusEditText.length() == 0 || headText.length() == 0) {
            focusEditIndex = editIndex + 1;
            addImageViewAtIndex(editIndex, imagePath);
        } else {
            focusEditIndex = editIndex + 2;
            lastFocusEdit.setText(headText);

            Editable tailText = ltrim(focusEditText.subSequence(selectionStart, focusEditText.length()));
            addEditTextAtIndex(editIndex + 1, tailText, 1);
            addImageViewAtIndex(editIndex + 1, imagePath);
        }
        nextImageIndex();
    }

    /**
     * 图片layout重定义大小及点击删除事件
     */
    private void addImageViewAtIndex(int index, String imagePath) {
        // Images start at the imageScale preference, default 0.5, only when isImageScale is on;
        // otherwise they are full width.
        float scale = Utils.pref.getBoolean("isImageScale", false)
                ? Utils.pref.getFloat("imageScale", 0.5f) : 1.0f;
        addImageViewAtIndexR(index, imagePath, scale);
        // From the second image of a batch on, an empty edit goes in above the new image when the
        // view before it is media, so two media views do not end up adjacent.
        if (imageIndex > 0) {
            addEditTextPrevIndex(index);
        }
    }

    private void addImageViewAtIndexR(int index, String imagePath) {
        addImageViewAtIndexR(index, imagePath, 1.0f);
    }

    /**
     * Builds one image item: a tagged RelativeLayout holding the DataImageView sized from the
     * file, plus menu, crop, scale, down and up controls. The name is recorded in insertImages and
     * the item is added at index.
     */
    private void addImageViewAtIndexR(int index, String imagePath, float scale) {
        RelativeLayout imageLayout = (RelativeLayout) inflater.inflate(R.layout.deco_add_imageview, null);
        imageLayout.setTag("\u3014img\u3015");

        DataImageView imageView = imageLayout.findViewById(R.id.editor_imageView);
        // imagePath is a file name resolved inside PathUtils.DIRECTORY_PHOTO.
        String fullPath = PathUtils.DIRECTORY_PHOTO + imagePath;
        File file = new File(fullPath);
        // Width is the screen width minus two dimen_20 margins. With a 1080 px screen and a 40 px
        // margin, layoutW is 1000, and scale 0.5 gives imageW 500.
        int layoutW = (getResources().getDisplayMetrics().widthPixels)
                - (getResources().getDimensionPixelSize(R.dimen.dimen_20) * 2);
        int imageW = scale == 1.0f ? layoutW : (int) (layoutW * scale);

        // A missing file is fetched by name with GoogleDriveUtils.GDriveDownload. The image is
        // drawn only when the download succeeds and Utils.isValidActivity accepts its context;
        // otherwise the error placeholder is shown.
        if (file.exists()) {
            setImageGlide(imageView, fullPath, imageW, scale);
        } else {
            new GoogleDriveUtils.GDriveDownload(getContext(), imagePath) {
                @Override
                protected void onPostExecute(Boolean success) {
                    if (success && Utils.isValidActivity(con)) {
                        setImageGlide(imageView, fullPath, imageW, scale);
                    } else {
                        setEmptyView(imageView, imageW);
                    }
                }
            }.execute();
        }
        // Scale and name are stored on the view because buildEditData, replaceImage and the
        // reorder methods read them back from it.
        imageView.setImageScale(scale);
        imageView.setImageName(imagePath);
        // Tapping the picture calls DecoAddActivity, which getContext() must be. File existence is
        // checked at tap time, and a toast is shown when the file is missing.
        imageView.setOnClickListener(view -> {
            if (file.exists()) {
                ((DecoAddActivity) getContext()).mediaItemClick(imagePath);
            } else {
                Utils.showToast(getContext(), getContext().getString(R.string.memo_104));
            }
        });

        View menu = imageLayout.findViewById(R.id.editor_image_menu);
        View crop = imageLayout.findViewById(R.id.editor_image_crop);
        View scaleModify = imageLayout.findViewById(R.id.editor_image_scale);
        View down = imageLayout.findViewById(R.id.editor_image_down);
        View up = imageLayout.findViewById(R.id.editor_image_up);

        // Three-step menu. The first tap shows the controls, a tap while they show marks the menu
        // selected, and a tap on a selected menu removes the whole image item.
        menu.setOnClickListener(view -> {
            if (scaleModify.getVisibility() == View.VISIBLE) {
                if (!menu.isSelected()) {
                    menu.setBackgroundResource(R.drawable.ic_photo_close_selected_s);
                    menu.setSelected(true);

                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                    menu.startAnimation(anim);
                } else {
                    removeChildView((RelativeLayout) view.getParent());
                }
            } else {
                lastFocusEdit.clearFocus();
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                menu.setBackgroundResource(R.drawable.ic_photo_close_s);
                menu.startAnimation(anim);
                try {
                    // A name with no dot makes substring throw, and the catch hides all controls.
                    // Otherwise crop is offered only for an existing file that is not a GIF.
                    String suffix = imagePath.substring(imagePath.lastIndexOf("."));
                    if (!file.exists() || suffix.equalsIgnoreCase(".gif")) {
                        crop.setVisibility(View.GONE);
                    } else {
                        crop.setVisibility(View.VISIBLE);
                        crop.startAnimation(anim);
                    }
                    scaleModify.setVisibility(View.VISIBLE);
                    scaleModify.startAnimation(anim);

                    down.setVisibility(View.VISIBLE);
                    down.startAnimation(anim);

                    // When the image is narrower than 188 dp and crop is shown, up loses its
                    // background and is not made visible here; in every other case up is shown.
                    if (imageW < Utils.dp2px(188) && crop.getVisibility() == View.VISIBLE) {
                        up.setBackgroundResource(0);
                    } else {
                        up.setBackgroundResource(R.drawable.ic_photo_up_s);
                        up.setVisibility(View.VISIBLE);
                        up.startAnimation(anim);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // file name without extension
                    crop.setVisibility(View.GONE);
                    scaleModify.setVisibility(View.GONE);
                    down.setVisibility(View.GONE);
                    up.setVisibility(View.GONE);
                }
            }
        });

        /** crop */
        crop.setOnClickListener(view -> {
            // The index is looked up at tap time because items above may have been added or
            // removed since this one was created; down and up do the same.
            RelativeLayout parentView = (RelativeLayout) view.getParent();
            int viewIndex = allLayout.indexOfChild(parentView);
            ((DecoAddActivity) getContext()).startCropView(viewIndex, imagePath);
        });

        /** scale-up */
        scaleModify.setOnClickListener(view -> reCalculateFrameRect(imageView, up, crop.getVisibility() == View.VISIBLE));

        /** down */
        down.setOnClickListener(view -> {
            RelativeLayout parentView = (RelativeLayout) view.getParent();
            int viewIndex = allLayout.indexOfChild(parentView);
            orderDownImage(viewIndex, imagePath);
        });

        /** up */
        up.setOnClickListener(view -> {
            RelativeLayout parentView = (RelativeLayout) view.getParent();
            int viewIndex = allLayout.indexOfChild(parentView);
            orderUpImage(viewIndex, imagePath);
        });

        // Recorded on every add, including restore, replace and reorder, so a name can appear more
        // than once; removeAll in the delete methods drops all copies.
        insertImages.add(imagePath);

        allLayout.addView(imageLayout, index);
    }

    /**
     * 如果指定的索引处的View不是EditText，则在前面插入一个EditText，防止插入两个图片无法新增EditText
     */
    private void addEditTextPrevIndex(int index) {
        // Index 1 sits right under the header, so no spacer is added there.
        if (index == 1) return;
        View preEditText = allLayout.getChildAt(index);
        View preView = allLayout.getChildAt(index - 1);

        // index now holds the view just added. If that is a LinearLayout with the time tag and the
        // view above is not an edit, or if the view above is a RelativeLayout or FrameLayout item,
        // an empty edit is inserted at index, moving the new view down one.
        if (preEditText instanceof LinearLayout) {
            if (preEditText.getTag().equals("\u3014tim\u3015")) {
                if (!(preView instanceof AREditText)) {
                    addEditTextAtIndex(index, new SpannableStringBuilder(""), 0);
                }
            }
        } else if (preView instanceof RelativeLayout || preView instanceof FrameLayout) {
            addEditTextAtIndex(index, new SpannableStringBuilder(""), 0);
        }
    }

    /**
     * 批量插入图片时，寻找下一个焦点，插入下一张图
     */
    private void nextImageIndex() {
        // Advances the batch. At the end, layout params and monitoring are restored and focus goes
        // to the first edit at or after focusEditIndex; otherwise the next path is inserted, which
        // leads back here.
        imageIndex++;
        if (imageIndex >= imageArray.size()) {
            editLayoutParams();
            areStartMonitor();

            for (int i = focusEditIndex; i < allLayout.getChildCount(); i++) {
                View nextEditTextView = allLayout.getChildAt(i);
                if (nextEditTextView instanceof AREditText) {
                    lastFocusEdit = (AREditText) nextEditTextView;
                    lastFocusEdit.requestFocus();
                    lastFocusEdit.setSelection(0);
                    break;
                }
            }
        } else {
            nextInsertImage(imageArray.get(imageIndex));
        }
    }

    private void nextInsertImage(String imagePath) {
        // Later batch items go just above lastFocusEdit, which after the first item is the edit
        // below the media, so items end up in list order.
        int index = allLayout.indexOfChild(lastFocusEdit);
        addImageViewAtIndex(index, imagePath);
        nextImageIndex();
    }

    /**
     * 计算图片高度与宽度
     */
    private int getBitmapHeight(String imagePath, int layoutWidth) {
        // Returns the height that keeps the file's ratio at layoutWidth, decoding only the bounds.
        // EXIF rotation 90 or 270 swaps width and height. Example: a 4000x3000 file at width 1000
        // gives 750; rotated 90 it counts as 3000x4000 and gives 1333.
        int bitmapWidth;
        int bitmapHeight;
        int rotation = BitmapUtils.GetExifOrientation(imagePath);
        boolean imageSwap = (rotation == 90 || rotation == 270);
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmpFactoryOptions);
        bitmapWidth = imageSwap ? bmpFactoryOptions.outHeight : bmpFactoryOptions.outWidth;
        bitmapHeight = imageSwap ? bmpFactoryOptions.outWidth : bmpFactoryOptions.outHeight;

        int imageHeight = layoutWidth * bitmapHeight;
        int layoutHeight;
        try {
            // A zero width makes the int division throw. The fallback height is width * 4 / 3 for
            // rotated files and width * 16 / 9 otherwise, 1333 or 1777 for width 1000.
            layoutHeight = imageHeight / bitmapWidth;
        } catch (ArithmeticException e) {
            layoutHeight = imageSwap ? (layoutWidth * 4 / 3) : (layoutWidth * 16 / 9);
        }
        return layoutHeight;
    }

    /**
     * Replaces the image at index with another file at the same scale. If the old item's controls
     * were open, one tap on the new menu opens them again. The view at index must be an image
     * item.
     */
    public void replaceImage(int index, String imagePath) {
        View replaceView = allLayout.getChildAt(index);

        View menu = replaceView.findViewById(R.id.editor_image_scale);
        boolean isScale = menu.getVisibility() == View.VISIBLE;

        DataImageView imageView = replaceView.findViewById(R.id.editor_imageView);
        float scale = imageView.getImageScale();
        allLayout.removeView(replaceView);
        addImageViewAtIndexR(index, imagePath, scale);

        replaceView = allLayout.getChildAt(index);
        if (isScale)
            replaceView.findViewById(R.id.editor_image_menu).performClick();
    }

    /**
     * Toggles an image between full size and the imageScale preference, animating both the
     * DataImageView and its CardView over 250 ms. Example: 1000x750 at scale 1.0 with preference
     * 0.5 shrinks to 500x375, and the next call multiplies by 2 and returns to 1000x750.
     */
    private void reCalculateFrameRect(DataImageView imageView, View view, boolean isUpViewControl) {
        CardView parentView = (CardView) imageView.getParent();
        int width = imageView.getLayoutParams().width;
        int height = imageView.getLayoutParams().height;

        float scale = Utils.pref.getFloat("imageScale", 0.5f);
        // Both axes use the same factor, which keeps the ratio. From 1.0 the size shrinks by the
        // preference; from any other stored scale it is divided by the current preference.
        float scale_w = imageView.getImageScale() == 1.0f ? scale : 1.0f / scale;
        float scale_h = imageView.getImageScale() == 1.0f ? scale : 1.0f / scale;

        float newWidth = width * scale_w;
        float newHeight = height * scale_h;
        float intervalW = newWidth - width;
        float intervalH = newHeight - height;

        final SimpleValueAnimator animator = getAnimator();
        animator.addAnimatorListener(new SimpleValueAnimatorListener() {
            @Override
            public void onAnimationStarted() {
                // The up control follows the 188 dp rule from the menu: shrinking below it clears
                // up's background, and growing from below it shows up again.
                if (isUpViewControl) {
                    if (imageView.getImageScale() == 1.0f) {
                        if (newWidth < Utils.dp2px(188)) {
                            view.setBackgroundResource(0);
                        }
                    } else {
                        if (width < Utils.dp2px(188)) {
                            view.setBackgroundResource(R.drawable.ic_photo_up_s);
                            view.setVisibility(View.VISIBLE);
                            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.n_fade_in));
                        }
                    }
                }
            }

            @Override
            public void onAnimationUpdated(float scale) {
                // The callback's value, which shadows the outer scale, multiplies the size change;
                // the sizes reach newWidth and newHeight when it is 1.
                imageView.getLayoutParams().width = (int) (width + intervalW * scale);
                imageView.getLayoutParams().height = (int) (height + intervalH * scale);
                imageView.requestLayout();

                parentView.getLayoutParams().width = (int) (width + intervalW * scale);
                parentView.getLayoutParams().height = (int) (height + intervalH * scale);
                parentView.requestLayout();
            }

            @Override
            public void onAnimationFinished() {
                // The stored scale flips only when the animation finishes, so a tap during the
                // animation still sees the old value.
                imageView.setImageScale(imageView.getImageScale() == 1.0f ? scale : 1.0f);
            }
        });
        animator.startAnimation(250);
    }

    private SimpleValueAnimator getAnimator() {
        setupAnimatorIfNeeded();
        return mAnimator;
    }

    @SuppressLint("NewApi")
    private void setupAnimatorIfNeeded() {
        // A ValueAnimatorV14 with a decelerating curve, made once and then shared.
        if (mAnimator == null) {
            mAnimator = new ValueAnimatorV14(new DecelerateInterpolator());
        }
    }

    /**
     * Swaps the image at index with the nearest image above it by rebuilding each item in the
     * other's place, carrying its scale and whether its controls were open.
     */
    public void orderUpImage(final int index, String filePath) {
        View upView = getPrevImage(index);
        if (upView != null) {
            DataImageView upImage = upView.findViewById(R.id.editor_imageView);
            boolean upIsScale = upView.findViewById(R.id.editor_image_scale).getVisibility() == View.VISIBLE;
            float upScale = upImage.getImageScale();
            // upIndex is read before anything changes. The upper image sits before index, and the
            // remove-then-add at index keeps the count, so upIndex still points at it when the
            // delayed step runs.
            int upIndex = allLayout.indexOfChild(upView);
            String upFilePath = upImage.getImageName();

            // The lower item is replaced at once; the upper one is replaced 100 ms later through a
            // Handler on the calling thread's looper.
            View replaceView = allLayout.getChildAt(index);
            float scale = ((DataImageView) replaceView.findViewById(R.id.editor_imageView)).getImageScale();
            allLayout.removeView(replaceView);
            addImageViewAtIndexR(index, upFilePath, upScale);

            // If the upper item's controls were open, one tap on the new menu opens them again.
            View imgMenu = allLayout.getChildAt(index).findViewById(R.id.editor_image_menu);
            if (upIsScale)
                imgMenu.performClick();

            new Handler().postDelayed(() -> {
                allLayout.removeView(upView);
                addImageViewAtIndexR(upIndex, filePath, scale);

                // The item that moved up gets one menu tap, which opens its controls in the new
                // place.
                View imgMenu2 = allLayout.getChildAt(upIndex).findViewById(R.id.editor_image_menu);
                imgMenu2.performClick();
            }, 100);
        }
    }

    /**
     * Walks up from index - 1 to 1 and returns the first RelativeLayout with the image tag, or
     * null when there is none.
     */
    private View getPrevImage(int index) {
        if ((index - 1) >= 1) {
            for (int i = index - 1; i >= 1; i--) {
                View findView = allLayout.getChildAt(i);
                if (findView instanceof RelativeLayout) {
                    if (findView.getTag().equals("\u3014img\u3015"))
                        return findView;
                }
            }
        }
        return null;
    }

    /**
     * Same swap as orderUpImage, with the nearest image below. Removing and re-adding at index
     * leaves the count unchanged, so downIndex stays valid.
     */
    public void orderDownImage(final int index, String filePath) {
        View downView = getNextImage(index);
        if (downView != null) {
            DataImageView downImage = downView.findViewById(R.id.editor_imageView);
            boolean downIsScale = downView.findViewById(R.id.editor_image_scale).getVisibility() == View.VISIBLE;
            float downScale = downImage.getImageScale();
            int downIndex = allLayout.indexOfChild(downView);
            String downFilePath = downImage.getImageName();

            // Mirror of orderUpImage: replaces the item at index at once, and the lower item 100
            // ms later.
            View replaceView = allLayout.getChildAt(index);
            float scale = ((DataImageView) replaceView.findViewById(R.id.editor_imageView)).getImageScale();
            allLayout.removeView(replaceView);
            addImageViewAtIndexR(index, downFilePath, downScale);

            View imgMenu = allLayout.getChildAt(index).findViewById(R.id.editor_image_menu);
            if (downIsScale)
                imgMenu.performClick();

            new Handler().postDelayed(() -> {
                allLayout.removeView(downView);
                addImageViewAtIndexR(downIndex, filePath, scale);

                View imgMenu2 = allLayout.getChildAt(downIndex).findViewById(R.id.editor_image_menu);
                imgMenu2.performClick();
            }, 100);
        }
    }

    /**
     * Walks down from index + 1 and returns the first image item, or null.
     */
    private View getNextImage(int index) {
        if ((index + 1) < allLayout.getChildCount()) {
            for (int i = index + 1; i < allLayout.getChildCount(); i++) {
                View findView = allLayout.getChildAt(i);
                if (findView instanceof RelativeLayout) {
                    if (findView.getTag().equals("\u3014img\u3015"))
                        return findView;
                }
            }
        }
        return null;
    }

    /**
     * 插入视频播放器
     */
    public void insertVideo(ArrayList<String> videos) {
        // Video batch with the same flow as insertImage, sharing imageIndex and imageArray. An
        // empty list throws from get(0).
        imageIndex = 0;
        imageArray = videos;
        insertVideo(videos.get(0));
    }

    /**
     * Splits lastFocusEdit exactly as insertImage does, with the video in place of the image.
     */
    private void insertVideo(String videoPath) {
        areStopMonitor();
        ifChecklistViewHasFocus();
        Editable focusEditText = lastFocusEdit.getEditableText();
        int selectionStart = lastFocusEdit.getSelectionStart();
        Editable headText = rtrim(focusEditText.subSequence(0, selectionStart));
        int editIndex = allLayout.indexOfChild(lastFocusEdit);

        if (focusEditText.length() == 0 || headText.length() == 0) {
            focusEditIndex = editIndex + 1;
            addVideoAtIndex(editIndex, videoPath);
        } else {
            focusEditIndex = editIndex + 2;
            lastFocusEdit.setText(headText);

            Editable tailText = ltrim(focusEditText.subSequence(selectionStart, focusEditText.length()));
            addEditTextAtIndex(editIndex + 1, tailText, 1);
            addVideoAtIndex(editIndex + 1, videoPath);
        }
        nextVideoIndex();
    }

    /**
     * From the second video on, adds the same spacer edit as addImageViewAtIndex.
     */
    private void addVideoAtIndex(int index, String videoPath) {
        addVideoAtIndexR(index, videoPath);
        if (imageIndex > 0) {
            addEditTextPrevIndex(index);
        }
    }

    @SuppressLint("WrongConstant")
    private void addVideoAtIndexR(int index, String videoPath) {
        // Builds a tagged video item whose player is set up on videoPath. Files already in
        // PathUtils.DIRECTORY_VIDEO keep their name, and files from elsewhere get a generated one.
        // The thumbnail is the video name with .mp4 replaced by .jpg, inside the photo folder.
        FrameLayout videoLayout = (FrameLayout) inflater.inflate(R.layout.deco_add_video, null);
        videoLayout.setTag("\u3014vid\u3015");

        JZVideoPlayerStandard videoPlayer = videoLayout.findViewById(R.id.videoPlayer);
        videoPlayer.enablePlayer();
        videoPlayer.setUp(videoPath, 0, "");

        CardView cardView = videoLayout.findViewById(R.id.video_mask);
        File file = new File(videoPath);
        int layoutW = (getResources().getDisplayMetrics().widthPixels)
                - (getResources().getDimensionPixelSize(R.dimen.dimen_20) * 2);
        // The parent folder plus a separator is compared with DIRECTORY_VIDEO to tell saved videos
        // from new ones.
        String savePath = file.getParent() + File.separator;
        String videoName = "";
        if (savePath.equals(PathUtils.DIRECTORY_VIDEO)) {
            videoPlayer.setActivity(activity);

            String fileName = file.getName();
            videoName = fileName;
            String imageName = fileName.replace(".mp4", ".jpg");
            String imagePath = PathUtils.DIRECTORY_PHOTO + imageName;
            // Saved video: a stored thumbnail gives both size and image. Failing that, an existing
            // video is measured with MediaPlayer and a frame is grabbed. Failing both, the
            // thumbnail is downloaded by name, and the size falls back to 16:9, 562 for width
            // 1000, if the download fails.
            if (PathUtils.fileExists(imagePath)) {
                int imageH = getBitmapHeight(imagePath, layoutW);
                setVideoLayout(videoPlayer, cardView, layoutW, imageH);
                setVideoImageGlide(videoPlayer.thumbImageView, imagePath);
            } else if (file.exists()) {
                int imageH = getVideoHeight(videoPath, layoutW);
                setVideoLayout(videoPlayer, cardView, layoutW, imageH);
                setVideoGlide(videoPlayer.thumbImageView, videoPath, imageName, layoutW, imageH);
            } else {
                new GoogleDriveUtils.GDriveDownload(getContext(), imageName) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        int imageH = success && Utils.isValidActivity(con)
                                ? getBitmapHeight(imagePath, layoutW)
                                : (layoutW * 9 / 16);
                        setVideoLayout(videoPlayer, cardView, layoutW, imageH);
                        setVideoImageGlide(videoPlayer.thumbImageView, imagePath);
                    }
                }.execute();
            }
        } else {
            if (file.exists()) {
                videoPlayer.setActivity(activity);

                // New video: the name is Utils.getTime(), an underscore and imageIndex + 1, so
                // items of one batch differ, suffix _1 for the first and _2 for the second. A
                // missing file leaves videoName empty and only sets up the player.
                String fileName = Utils.getTime() + "_" + (imageIndex + 1) + ".mp4";
                videoPlayer.setVideoName(fileName);
                String imageName = fileName.replace(".mp4", ".jpg");
                int imageH = getVideoHeight(videoPath, layoutW);
                setVideoLayout(videoPlayer, cardView, layoutW, imageH);
                setVideoGlide(videoPlayer.thumbImageView, videoPath, imageName, layoutW, imageH);
                videoName = fileName;
            }
        }
        Utils.photoMaskVisibility(cardView);

        View menu = videoLayout.findViewById(R.id.video_menu);
        // Two taps: the first marks the menu selected with the close icon. The second pauses
        // playback through JZVideoPlayer.goOnPlayOnPause and removes the item.
        menu.setOnClickListener(view -> {
            lastFocusEdit.clearFocus();

            if (!menu.isSelected()) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                menu.setBackgroundResource(R.drawable.ic_photo_close_s);
                menu.setSelected(true);
                menu.startAnimation(anim);
            } else {
                JZVideoPlayer.goOnPlayOnPause();
                removeChildView((FrameLayout) view.getParent());
            }
        });

        // An empty video name is not recorded for cleanup.
        if (!TextUtils.isEmpty(videoName)) {
            insertVideoNames.add(videoName);
        }
        allLayout.addView(videoLayout, index);
    }

    /**
     * 如果指定的索引处的View不是EditText，则在前面插入一个EditText
     */
    private void addEditTextPrevVideoIndex(int index) {
        // Adds an empty edit at index when the view just above is a video item; index 1 is skipped
        // because only the header sits above it.
        if (index == 1) return;
        View pre_preView = allLayout.getChildAt(index - 1);
        if (pre_preView instanceof FrameLayout
                && pre_preView.getTag().equals("\u3014vid\u3015")) {
            addEditTextAtIndex(index, new SpannableStringBuilder(""), 0);
        }
    }


    /**
     * 批量插入视频时，寻找下一个焦点，插入下一个
     */
    private void nextVideoIndex() {
        // Same flow as nextImageIndex, chaining the remaining videos.
        imageIndex++;
        if (imageIndex >= imageArray.size()) {
            editLayoutParams();
            areStartMonitor();
            for (int i = focusEditIndex; i < allLayout.getChildCount(); i++) {
                View nextEditTextView = allLayout.getChildAt(i);
                if (nextEditTextView instanceof AREditText) {
                    lastFocusEdit = (AREditText) nextEditTextView;
                    lastFocusEdit.requestFocus();
                    lastFocusEdit.setSelection(0);
                    break;
                }
            }
        } else {
            nextInsertVideo(imageArray.get(imageIndex));
        }
    }

    private void nextInsertVideo(String videoPath) {
        int index = allLayout.indexOfChild(lastFocusEdit);
        addVideoAtIndex(index, videoPath);
        nextVideoIndex();
    }


    /**
     * Height for layoutWidth that keeps the video's ratio, read from a MediaPlayer prepared on the
     * path; 1920x1080 at width 1000 gives 562. Any failure, including a zero width, gives the 16:9
     * value, and finally resets and releases the player once it has been created.
     */
    public int getVideoHeight(String path, int layoutWidth) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(activity, Uri.parse(path));
            mp.prepare();
            return layoutWidth * mp.getVideoHeight() / mp.getVideoWidth();
        } catch (Exception ignored) {
            return layoutWidth * 9 / 16;
        } finally {
            if (mp != null) {
                mp.reset();
                mp.release();
            }
        }
    }


    /**
     * 插入音频播放器
     */
    public void insertAudio(String audioPath) {
        // Single audio insert with the same cursor split as insertImage. Afterwards lastFocusEdit,
        // the tail edit or the original edit now below the player, gets focus at its start.
        areStopMonitor();
        ifChecklistViewHasFocus();
        Editable focusEditText = lastFocusEdit.getEditableText();
        int selectionStart = lastFocusEdit.getSelectionStart();
        Editable headText = rtrim(focusEditText.subSequence(0, selectionStart));
        int editIndex = allLayout.indexOfChild(lastFocusEdit);

        if (focusEditText.length() == 0 || headText.length() == 0) {
            addAudioViewAtIndex(editIndex, audioPath);
        } else {
            lastFocusEdit.setText(headText);

            Editable tailText = ltrim(focusEditText.subSequence(selectionStart, focusEditText.length()));
            addEditTextAtIndex(editIndex + 1, tailText, 1);
            addAudioViewAtIndex(editIndex + 1, audioPath);
        }
        editLayoutParams();
        areStartMonitor();
        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(0);
    }

    /**
     * 添加播放器
     */
    private void addAudioViewAtIndex(int index, String audioPath) {
        addAudioViewAtIndexR(index, audioPath);
    }

    /**
     * Builds a tagged audio item around an AudioPlayback initialised on audioPath, and records the
     * path in insertAudios.
     */
    private void addAudioViewAtIndexR(int index, String audioPath) {
        FrameLayout audioLayout = (FrameLayout) inflater.inflate(R.layout.deco_add_audioview, null);
        audioLayout.setTag("\u3014rec\u3015");

        ImageView menu = audioLayout.findViewById(R.id.audio_menu);
        // Two taps as for video: the first selects the menu, the second removes the item.
        menu.setOnClickListener(view -> {
            if (!menu.isSelected()) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                menu.setImageResource(R.drawable.ic_action_close_m);
                menu.setSelected(true);
                menu.startAnimation(anim);
            } else {
                removeChildView((FrameLayout) view.getParent());
            }
        });

        AudioPlayback audioView = audioLayout.findViewById(R.id.audioPlayback);
        audioView.initAudioPlayback(activity, audioPath, 0);

        insertAudios.add(audioPath);
        allLayout.addView(audioLayout, index);
    }

    /**
     * 获得第一个空的EditText
     */
    private AREditText getEmptyFirstEdit() {
        // Requires at least one item after index 1, so the only remaining edit is never returned;
        // otherwise returns the edit at index 1 when its text is empty.
        if (allLayout.getChildCount() <= 2)
            return null;

        View findView = allLayout.getChildAt(1);
        if (findView instanceof AREditText) {
            AREditText edit = (AREditText) findView;
            if (TextUtils.isEmpty(edit.getText().toString()))
                return edit;
        }
        return null;
    }

    /**
     * 移除第一个EditText
     */
    public void removeFirstEdit() {
        // Removal goes through removeChildView, so it is animated and then reaches mergeEditText.
        AREditText findEdit = getEmptyFirstEdit();
        if (findEdit != null)
            removeChildView(findEdit);
    }

    /**
     * 移除第一个空的EditText
     */
    public void removeEmptyFirstEdit() {
        // No child-count check is made, so the edit at index 1 is removed even when it is the only
        // item, as long as it is empty.
        View view = allLayout.getChildAt(1);
        if (view instanceof AREditText) {
            AREditText edit = (AREditText) view;
            if (TextUtils.isEmpty(edit.getText().toString()))
                removeChildView(edit);
        }
    }

    /**
     * 移除View
     */
    public void removeChildView(View view) {
        // Ignored while a transition runs, so taps during the 300 ms animation do nothing.
        // Otherwise the index is stored for mergeEditText before the animated removal.
        if (!mTransitioner.isRunning()) {
            disappearingImageIndex = allLayout.indexOfChild(view);
            allLayout.removeView(view);
        }
    }

    /**
     * 更新下载文件
     */
    public void updateDownloadFile(String fileName, int getPercent, int FILE_TYPE) {
        // Finds the first item whose player or playback carries fileName and passes the progress
        // to it. FILE_TYPE 9993 matches video items and 9992 audio items; other values change
        // nothing.
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof FrameLayout) {
                if (FILE_TYPE == 9993
                        && view.getTag().equals("\u3014vid\u3015")) {
                    JZVideoPlayerStandard videoPlayer = view.findViewById(R.id.videoPlayer);
                    if (fileName.equals(videoPlayer.getVideoName())) {
                        videoPlayer.setDownloadText(getPercent);
                        break;
                    }
                } else if (FILE_TYPE == 9992
                        && view.getTag().equals("\u3014rec\u3015")) {
                    AudioPlayback playback = view.findViewById(R.id.audioPlayback);
                    if (fileName.equals(playback.getAudioName())) {
                        playback.onUpdateDownload(getPercent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * On a finished download the matching video is marked done. When the file is in
     * DIRECTORY_VIDEO, the player is resized, set up on it and given a thumbnail that is also
     * saved to the photo folder; a matching audio item gets a final update instead.
     */
    public void completeDownloadFile(String fileName, int FILE_TYPE) {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof FrameLayout) {
                if (FILE_TYPE == 9993
                        && view.getTag().equals("\u3014vid\u3015")) {
                    JZVideoPlayerStandard videoPlayer = view.findViewById(R.id.videoPlayer);
                    if (fileName.equals(videoPlayer.getVideoName())) {
                        videoPlayer.setDownloadText(getContext().getString(R.string.ss_030));
                        String videoPath = PathUtils.DIRECTORY_VIDEO + fileName;
                        File file = new File(videoPath);
                        if (file.exists()) {
                            int layoutW = (getResources().getDisplayMetrics().widthPixels)
                                    - (getResources().getDimensionPixelSize(R.dimen.dimen_20) * 2);
                            int imageH = getVideoHeight(videoPath, layoutW);
                            videoPlayer.setLayoutParams(new FrameLayout.LayoutParams(layoutW, imageH));
                            videoPlayer.enablePlayer();
                            videoPlayer.setUp(videoPath, 0, "");
                            videoPlayer.setActivity(activity);

                            String imageName = fileName.replace(".mp4", ".jpg");
                            // RequestOptions.frame takes microseconds, so 15 * 1000000 picks the
                            // frame at 15 s. Unlike setVideoGlide, this saves the thumbnail even
                            // when one already exists.
                            Glide.with(RichTextEditor.this)
                                    .asBitmap()
                                    .load(videoPath)
                                    .apply(new RequestOptions().frame(15 * 1000000)
                                            .override(layoutW, imageH)
                                            .centerCrop()
                                            .error(R.drawable.ic_empty_video))
                                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                            videoPlayer.thumbImageView.setImageBitmap(resource);
                                            BitmapUtils.saveBitmap(resource, PathUtils.DIRECTORY_PHOTO + imageName);
                                        }

                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                        }
                                    });
                        }
                        break;
                    }
                } else if (FILE_TYPE == 9992
                        && view.getTag().equals("\u3014rec\u3015")) {
                    AudioPlayback playback = view.findViewById(R.id.audioPlayback);
                    if (fileName.equals(playback.getAudioName())) {
                        playback.onUpdateDownload(1000);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 插入TimeView
     */
    public void insertTimeView(String time, String hexColor) {
        // With note_timestamp_auto on and a time view already present, the stamp goes to its
        // sorted place, not to the cursor. An empty edit and then the time view are inserted at
        // the same index, giving the time view followed by the empty edit, which becomes
        // lastFocusEdit.
        areStopMonitor();
        boolean isAuto = Utils.pref.getBoolean("note_timestamp_auto", false);
        if (isAuto && hasTimeView()) {
            int index = insertTimeViewIndex(time);
            addEditTextAtIndex(index, new SpannableStringBuilder(""), 1);
            addTimeViewAtIndex(index, time, hexColor);
        } else {
            // Otherwise a focused checklist hands over focus and the focused edit is split at the
            // cursor, as for images.
            ifChecklistViewHasFocus();
            Editable focusEditText = lastFocusEdit.getEditableText();
            int selectionStart = lastFocusEdit.getSelectionStart();
            Editable headText = rtrim(focusEditText.subSequence(0, selectionStart));
            int editIndex = allLayout.indexOfChild(lastFocusEdit);

            if (focusEditText.length() == 0 || headText.length() == 0) {
                addTimeViewAtIndex(editIndex, time, hexColor);
            } else {
                lastFocusEdit.setText(headText);

                Editable tailText = ltrim(focusEditText.subSequence(selectionStart, focusEditText.length()));
                addEditTextAtIndex(editIndex + 1, tailText, 1);
                addTimeViewAtIndex(editIndex + 1, time, hexColor);
            }
        }
        // Both paths end with focus at the start of lastFocusEdit.
        editLayoutParams();
        areStartMonitor();
        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(0);
    }

    private void addTimeViewAtIndex(int index, String time, String hexColor) {
        addTimeViewAtIndexR(index, time, hexColor);
    }

    private void addTimeViewAtIndexR(int index, String time, String hexColor) {
        // The outer layout carries the time tag used in type checks; the inner time_view carries
        // the data.
        LinearLayout timeLayout = (LinearLayout) inflater.inflate(R.layout.deco_add_timeview, null);
        timeLayout.setTag("\u3014tim\u3015");

        LinearLayout timeView = timeLayout.findViewById(R.id.time_view);
        // The tag holds the time, a horizontal bar, then hexColor. buildEditData stores it as is,
        // and restore splits on the bar.
        timeView.setTag(time + (Character.toString('\u2015')) + hexColor);
        // The index is recorded at tap time for the update or remove call that follows, and the
        // tag data is passed to DecoAddActivity.
        timeView.setOnClickListener(v -> {
            timeViewIndex = allLayout.indexOfChild(timeLayout);
            ((DecoAddActivity) getContext()).timeViewClick(timeView.getTag().toString());
        });
        setTextTimeView(timeLayout, time, hexColor);
        allLayout.addView(timeLayout, index);
    }

    private void setTextTimeView(LinearLayout layout, String time, String hexColor) {
        // Text and icon take the colour Utils.getTimeViewColor derives from hexColor. The 24-hour
        // option changes only the displayed text; the tag keeps the time as given.
        String time_view_color = Utils.getTimeViewColor(activity, hexColor);

        TextView textView = layout.findViewById(R.id.time_textView);
        boolean is24 = Utils.pref.getBoolean("note_timestamp_24",false);
        textView.setText(is24 ? Utils.convert24hour(time) : time);
        textView.setTextColor(Color.parseColor(time_view_color));

        ImageView timeImg = layout.findViewById(R.id.time_imageView);
        timeImg.setColorFilter(Color.parseColor(time_view_color), PorterDuff.Mode.SRC_OVER);
    }

    /**
     * 更新TimeView
     */
    public void updateTimeView(String time, String hexColor) {

        // Rewrites the tag and display of the time view at timeViewIndex. In auto mode with a
        // changed time, that time view and the views below it up to the next time view move as one
        // block to the sorted place.
        View view = allLayout.getChildAt(timeViewIndex);
        if (view instanceof LinearLayout
                && view.getTag().equals("\u3014tim\u3015")) {
            LinearLayout timeLayout = (LinearLayout) view;
            LinearLayout timeView = timeLayout.findViewById(R.id.time_view);
            String tag_time = timeView.getTag().toString();
            // separate_tag[0] is the old time, compared with the new one below.
            String[] separate_tag = tag_time.split(Character.toString('\u2015'));

            timeView.setTag(time + (Character.toString('\u2015')) + hexColor);
            setTextTimeView(timeLayout, time, hexColor);

            boolean isAuto = Utils.pref.getBoolean("note_timestamp_auto", false);
            // Nothing moves unless auto mode is on and the time really changed.
            if (isAuto && !time.equals(separate_tag[0])) {
                areStopMonitor();

                // The block runs from this time view up to the view before the next time view.
                // Example: time views at 5 and 8 give blockEnd 7, so views 5 to 7 move together.
                int blockEnd = nextTimeViewIndex(timeViewIndex) - 1;
                // index is the first time view with a later time, or the child count. It cannot
                // fall inside the block, which holds no other time view, and when it equals
                // timeViewIndex nothing moves.
                int index = insertTimeViewIndex(time);
                if (index < timeViewIndex) {
                    // Moving up: each pass takes the view at blockEnd and inserts it at the target,
                    // so after n passes the n views of the block sit from the target down, in
                    // their old order.
                    for (int i = blockEnd; i >= timeViewIndex; i--) {
                        View movedView = allLayout.getChildAt(blockEnd);
                        allLayout.removeViewAt(blockEnd);
                        allLayout.addView(movedView, index);
                    }
                } else if (index > timeViewIndex) {
                    // Moving down: each pass removes the lowest remaining block view and inserts
                    // it just above target, which counts down. Example: block 5 to 7 with index 12
                    // leaves the views from 8 to 11 at 5 to 8 and the block at 9 to 11, right
                    // above the view that was at 12.
                    int target = index;
                    for (int i = blockEnd; i >= timeViewIndex; i--) {
                        View movedView = allLayout.getChildAt(i);
                        allLayout.removeViewAt(i);
                        target--;
                        allLayout.addView(movedView, target);
                    }
                }
                editLayoutParams();
                areStartMonitor();
            }
        }
    }

    /**
     * 移除TimeView
     */
    public void removeTimeView() {
        // Removes the time view stored at timeViewIndex if it still has the time tag;
        // removeChildView then animates the removal and merges the edits around it.
        View timeView = allLayout.getChildAt(timeViewIndex);
        if (timeView instanceof LinearLayout
                && timeView.getTag().equals("\u3014tim\u3015")) {
            removeChildView((LinearLayout) timeView);
        }
    }

    /**
     * Returns the index of the first time view whose time is later than time, or the child count
     * to append at the end. Example: 09:00 AM at 2 and 06:00 PM at 5 with time 01:00 PM returns 5.
     */
    public int insertTimeViewIndex(String time) {
        int getViewCount = allLayout.getChildCount();
        for (int i = 1; i < getViewCount; i++) {
            View time_View = allLayout.getChildAt(i);
            if (time_View instanceof LinearLayout
                    && time_View.getTag().equals("\u3014tim\u3015")) {
                LinearLayout view = time_View.findViewById(R.id.time_view);
                String tag_time = view.getTag().toString();
                String[] separate_tag = tag_time.split(Character.toString('\u2015'));
                if (isTimeBefore(time, separate_tag[0])) {
                    return i;
                }
            }
        }
        return getViewCount;
    }

    /**
     * Index of the next time view after index, or the child count when none follows;
     * updateTimeView uses it to find where a block ends.
     */
    public int nextTimeViewIndex(int index) {
        int getViewCount = allLayout.getChildCount();
        for (int i = index + 1; i < getViewCount; i++) {
            View time_View = allLayout.getChildAt(i);
            if (time_View instanceof LinearLayout
                    && time_View.getTag().equals("\u3014tim\u3015")) {
                return i;
            }
        }
        return getViewCount;
    }

    /**
     * Focuses the first edit at or after index, with the cursor at its start.
     */
    public void setTimeViewFocus(int index) {
        int getViewCount = allLayout.getChildCount();
        for (int i = index; i < getViewCount; i++) {
            View edit_View = allLayout.getChildAt(i);
            if (edit_View instanceof AREditText) {
                lastFocusEdit = (AREditText) edit_View;
                lastFocusEdit.requestFocus();
                lastFocusEdit.setSelection(0);
                break;
            }
        }
    }

    /**
     * True when any item below the header has the time tag.
     */
    public boolean hasTimeView() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View time_View = allLayout.getChildAt(i);
            if (time_View instanceof LinearLayout
                    && time_View.getTag().equals("\u3014tim\u3015")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses both strings as "hh:mm aa" in the US locale and compares them; any parse failure
     * returns false. Example: "09:30 AM" is before "01:15 PM".
     */
    public boolean isTimeBefore(String TimeString, String OtherTimeString) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.US);
        try {
            Date date = format.parse(TimeString);
            Date otherDate = format.parse(OtherTimeString);
            return date.before(otherDate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * CheckListView
     */
    public void insertChecklist(String title, String color) {
        // Same cursor split as the other inserts, but focus is not moved off a focused checklist
        // first.
        areStopMonitor();
        Editable focusEditText = lastFocusEdit.getEditableText();
        int selectionStart = lastFocusEdit.getSelectionStart();
        Editable headText = rtrim(focusEditText.subSequence(0, selectionStart));
        int editIndex = allLayout.indexOfChild(lastFocusEdit);

        if (focusEditText.length() == 0 || headText.length() == 0) {
            addCheckListAtIndex(editIndex, title, color);
        } else {
            lastFocusEdit.setText(headText);

            Editable tailText = ltrim(focusEditText.subSequence(selectionStart, focusEditText.length()));
            addEditTextAtIndex(editIndex + 1, tailText, 1);
            addCheckListAtIndex(editIndex + 1, title, color);
        }
        editLayoutParams();
        areStartMonitor();
    }

    /**
     * createChecklist returns null on failure, and then nothing is added. New checklists open in
     * edit mode; restored ones do not get this call.
     */
    private void addCheckListAtIndex(int index, String title, String color) {
        CheckListView checkListView = createChecklist(title, color);

        if (null != checkListView) {
            checkListView.setTag("\u3014che\u3015");
            checkListView.setEditMode(true);
            headerClickListener(checkListView, title, color);
            allLayout.addView(checkListView, index);
        }
    }

    /**
     * 还原CheckListView
     */
    @SuppressLint("WrongConstant")
    private void addCheckListAtIndexR(int index, String items, String title, String hexColor) {
        // Rebuilds a checklist from saved items, title and colour; a failure adds nothing.
        CheckListView checkListView = restoreChecklist(items, title, hexColor);

        if (null != checkListView) {
            checkListView.setTag("\u3014che\u3015");
            headerClickListener(checkListView, title, hexColor);
            allLayout.addView(checkListView, index);
        }
    }

    @SuppressLint("WrongConstant")
    private void headerClickListener(CheckListView checkListView,
                                     String title, String hexColor) {
        // Child 0 is the header when isHeaderView says so. Its tag stores title, bar separator and
        // colour, the form that buildEditData writes and addItemAtIndexR splits.
        CheckListViewItem headerView = checkListView.getChildAt(0);
        if (headerView.isHeaderView()) {
            headerView.setTag(title + Character.toString('\u2015') + hexColor);
            LinearLayout header = headerView.findViewById(R.id.todo_view);
            header.setOnClickListener(v -> {
                todoViewIndex = allLayout.indexOfChild(checkListView);
                ((DecoAddActivity) getContext()).todoHeaderClick(headerView.getTag().toString());
            });
        }
    }

    public void updateTodoHeader(String todoMsg, String colorType) {
        View todoView = allLayout.getChildAt(todoViewIndex);
        if (todoView instanceof LinearLayout
                && todoView.getTag().equals("\u3014che\u3015")) {
            CheckListView todoItem = (CheckListView) todoView;
            CheckListViewItem headerView = todoItem.getChildAt(0);
            if (headerView.isHeaderView()) {
                headerView.setTag(todoMsg + Character.toString('\u2015') + colorType);
                headerView.setTextTodoHeader(todoMsg, colorType);
            }
        }
    }

    public void removeChecklist() {
        View view = allLayout.getChildAt(todoViewIndex);
        if (view instanceof LinearLayout
                && view.getTag().equals("\u3014che\u3015")) {
            removeChildView((CheckListView) view);
        }
    }

    /**
     * Checklist Convert
     */
    private CheckListView createChecklist(String title, String hex_color) {
        try {
            ChecklistManager manager = new ChecklistManager(activity, this);
            boolean isMoveBottom = Utils.pref.getBoolean("todo_bottom",false);
            manager.moveCheckedOnBottom(isMoveBottom ? 1 : 0);
            return manager.createCheckListView(title, hex_color);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private CheckListView restoreChecklist(String items, String title, String color) {
        try {
            ChecklistManager manager = new ChecklistManager(activity, this);
            boolean isMoveBottom = Utils.pref.getBoolean("todo_bottom",false);
            manager.moveCheckedOnBottom(isMoveBottom ? 1 : 0);
            return manager.convert(items, title, color);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serialisation failures become an empty string, so buildEditData and itemNoteString still
     * write the checklist's other parts.
     */
    private String convertChecklist(ChecklistManager manager, CheckListView checkListView) {
        try {
            return manager.convertChecklist(checkListView);
        } catch (Exception e) {
            return "";
        }
    }

    private String convertChecklistString(ChecklistManager manager, CheckListView checkListView) {
        try {
            return manager.convertChecklistString(checkListView);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * If a checklist holds focus, the enter action runs on its focused item and true is returned;
     * only the first focused checklist is handled.
     */
    public boolean ifInsertChecklistViewHasFocus() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View checkChild = allLayout.getChildAt(i);
            if (checkChild instanceof CheckListView) {
                CheckListView checkListView = (CheckListView) checkChild;
                if (checkListView.hasFocus()) {
                    CheckListViewItem checkView = checkListView.getManager().getFocusedItemView();
                    checkListView.editorActionEnter(checkView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves focus from a focused checklist to the edit below it, so lastFocusEdit names that edit
     * before an insert reads it.
     */
    public void ifChecklistViewHasFocus() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View checkChild = allLayout.getChildAt(i);
            if (checkChild instanceof CheckListView) {
                CheckListView checkListView = (CheckListView) checkChild;
                if (checkListView.hasFocus()) {
                    nextFocusEdit(checkListView);
                    break;
                }
            }
        }
    }

    /**
     * Uses the view right after positionView when it is an edit, otherwise creates an empty edit
     * there; either way it gets focus at position 0 and becomes lastFocusEdit.
     */
    public void nextFocusEdit(CheckListView positionView) {
        if (null == positionView) return;
        int index = allLayout.indexOfChild(positionView);
        index++;

        View edittext = allLayout.getChildAt(index);
        AREditText editView;
        if (edittext instanceof AREditText) {
            editView = (AREditText) edittext;
        } else {
            editView = createEditText();
            editView.setText(new SpannableStringBuilder(""));
            allLayout.addView(editView, index);
        }
        editView.requestFocus();
        editView.setSelection(0);
        lastFocusEdit = editView;
    }

    /**
     * Focuses the first edit below removeView at its start; the focus listener then updates
     * lastFocusEdit.
     */
    public void nextFocusView(CheckListView removeView) {
        int index = allLayout.indexOfChild(removeView);

        for (int i = index + 1; i < allLayout.getChildCount(); i++) {
            View nextEditTextView = allLayout.getChildAt(i);
            if (nextEditTextView instanceof AREditText) {
                AREditText nextEdit = (AREditText) nextEditTextView;
                nextEdit.requestFocus();
                nextEdit.setSelection(0);
                break;
            }
        }
    }

    /**
     * Focuses the nearest edit above positionView at its end. The local lastFocusEdit shadows the
     * field, so the field changes only through the focus listener.
     */
    public void prevFocusView(CheckListView positionView) {
        int index = allLayout.indexOfChild(positionView);
        index--;

        // The loop stops at index 1, the first item below the header.
        for (int i = index; i >= 1; i--) {
            View preEditTextView = allLayout.getChildAt(i);
            if (preEditTextView instanceof AREditText) {
                AREditText lastFocusEdit = (AREditText) preEditTextView;
                lastFocusEdit.requestFocus();
                lastFocusEdit.setSelection(lastFocusEdit.length());
                break;
            }
        }
    }

    public void insertLink(String linkName, String urlLink) {
        if (TextUtils.isEmpty(urlLink)) return;
        if (TextUtils.isEmpty(linkName)) linkName = urlLink;
        if (!urlLink.startsWith("http://") && !urlLink.startsWith("https://"))
            urlLink = "http://" + urlLink;

        ifChecklistViewHasFocus();
        Editable editable = lastFocusEdit.getEditableText();
        int start = lastFocusEdit.getSelectionStart();
        int end = lastFocusEdit.getSelectionEnd();

        // With no selection the name plus one extra character is inserted at the cursor, and the
        // span covers only the name: "docs" at 10 inserts five characters, spans 10 to 14 and
        // leaves the cursor at 14. With a selection the span covers the selected text as is.
        if (start == end) {
            //no select new add
            editable.insert(start, linkName + "\u200B");
            end = start + linkName.length();
        }

        final AreUrlSpan url = new AreUrlSpan(urlLink);
        // SPAN_EXCLUSIVE_INCLUSIVE makes text typed at the span's end join the link, while text
        // typed at its start does not.
        editable.setSpan(url, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(end);
    }

    /**
     * Installs the shared CustomMovementMethod instance unless the edit already has one.
     */
    private void initMovementMethod(AREditText aeEditText) {
        if (!(aeEditText.getMovementMethod() instanceof CustomMovementMethod)) {
            aeEditText.setMovementMethod(CustomMovementMethod.getInstance());
        }
    }

    /**
     * Highlights every case-insensitive, literal match of each whitespace-separated word in all
     * edits and returns the total. Each edit's old highlights are cleared first. Example: "cat
     * dog" in "Cat and dog cat" counts 3.
     */
    public int findAllMatches(String find) {
        int count = 0;
        String[] findLines = find.trim().split("\\s+");
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof AREditText) {
                AREditText edit = (AREditText) childView;
                Editable editable = edit.getEditableText();
                if (!Utils.isEmpty(editable)) {
                    removeRoundedBackgorundSpan(editable);
                    for (String line : findLines) {
                        if (line.isEmpty()) continue;
                        // search terms are matched literally
                        Pattern pattern = Pattern.compile(Pattern.quote(line), Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(editable);
                        while (matcher.find()) {
                            RoundedBackgroundSpan roundedBackgorundSpan = new RoundedBackgroundSpan(
                                    ContextCompat.getColor(getContext(), R.color.colorPrimary),
                                    ContextCompat.getColor(getContext(), R.color.white_black)
                            );
                            editable.setSpan(roundedBackgorundSpan, matcher.start(), matcher.end(), 0);
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    public void clearMatches() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof AREditText) {
                AREditText edit = (AREditText) childView;
                Editable editable = edit.getEditableText();
                if (!Utils.isEmpty(editable)) removeRoundedBackgorundSpan(editable);
            }
        }
    }

    /**
     * Removes every RoundedBackgroundSpan, which is how findAllMatches and clearMatches reset
     * highlights.
     */
    protected void removeRoundedBackgorundSpan(Editable text) {
        RoundedBackgroundSpan[] spans = text.getSpans(0, text.length(), RoundedBackgroundSpan.class);
        for (RoundedBackgroundSpan span : spans) {
            text.removeSpan(span);
        }
    }

    /**
     * Serialises the items below the header in order, each as a five-character tag plus data,
     * joined by the item separator. Edits give HTML; images their name, plus bar and scale when
     * scale is not 1.0; videos and audio their names; time views their tag; checklists their
     * header tag, the checklist separator and the items. An edit then a half-size image gives text
     * tag and HTML, separator, image tag, "a.jpg", bar, "0.5".
     */
    public String buildEditData() {
        // The save lists are rebuilt on each call, and the delete methods compare the insert lists
        // with them.
        saveImages.clear();
        saveVideoPaths.clear();
        saveVideoNames.clear();
        saveAudios.clear();

        StringBuilder builder = new StringBuilder();
        int num = allLayout.getChildCount();

        for (int index = 1; index < num; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                AREditText et = (AREditText) itemView;
                builder.append("\u3014txt\u3015");
                builder.append(et.getHtml());
            } else if (itemView instanceof RelativeLayout) {
                DataImageView imageView = itemView.findViewById(R.id.editor_imageView);
                builder.append("\u3014img\u3015");
                builder.append(imageView.getImageName());
                if (imageView.getImageScale() != 1.0f) {
                    builder.append(Character.toString('\u2015'));
                    builder.append(imageView.getImageScale());
                }
                saveImages.add(imageView.getImageName());
            } else if (itemView instanceof FrameLayout) {
                if (itemView.getTag().equals("\u3014vid\u3015")) {
                    JZVideoPlayerStandard videoPlayer = itemView.findViewById(R.id.videoPlayer);
                    builder.append("\u3014vid\u3015");
                    builder.append(videoPlayer.getVideoName());

                    saveVideoPaths.add(videoPlayer.getVideoPath());
                    saveVideoNames.add(videoPlayer.getVideoName());
                } else if (itemView.getTag().equals("\u3014rec\u3015")) {
                    AudioPlayback audioView = itemView.findViewById(R.id.audioPlayback);
                    builder.append("\u3014rec\u3015");
                    builder.append(audioView.getAudioName());
                    saveAudios.add(audioView.getAudioName());
                }
            } else if (itemView instanceof LinearLayout) {
                if (itemView.getTag().equals("\u3014tim\u3015")) {
                    LinearLayout li = (LinearLayout) itemView;
                    LinearLayout view = li.findViewById(R.id.time_view);
                    String timeData = view.getTag().toString();
                    builder.append("\u3014tim\u3015");
                    builder.append(timeData);
                } else if (itemView.getTag().equals("\u3014che\u3015")) {
                    builder.append("\u3014che\u3015");
                    CheckListView todoView = (CheckListView) itemView;
                    CheckListViewItem headerView = todoView.getChildAt(0);
                    if (headerView.isHeaderView()) {
                        builder.append(headerView.getTag().toString());
                    }
                    String checklistData = convertChecklist(todoView.getManager(), todoView);
                    builder.append("\u3014\uff04\u3015");
                    builder.append(checklistData);
                }
            }

            // The separator follows every child except the last, including children that match no
            // branch and so add no piece.
            if (index < (num - 1)) {
                builder.append("\u3014\u2235\u3015");
            }
        }
        return builder.toString();
    }

    /**
     * Reorders the time blocks of serialised data when they are out of order. A segment whose
     * first eight characters end in lowercase am or pm is a time block; other segments of eight or
     * more characters are copied first, and shorter ones are dropped. With fewer than two times,
     * or times already in order, the input is returned unchanged.
     */
    public String buildTimeViewData(String editText) {
        StringBuilder builder = new StringBuilder();

        ArrayList<String> getTimes = new ArrayList<>();
        for (String v : editText.split("\u3014tim\u3015")) {
            if (v.length() < 8) {
                continue;
            }
            String time = v.substring(0, 8);
            if (time.endsWith("am") || time.endsWith("pm")) {
                getTimes.add(time);
            } else {
                builder.append(v);
            }
        }

        ArrayList<String> unsortedTimes = getTimes;
        // With fewer than two times, unsortedTimes is the same list, so clearing it makes the check
        // below return the input unchanged.
        if (getTimes.size() > 1) {
            unsortedTimes = (ArrayList<String>) getTimes.clone();
            // Sorting compares Utils.convert24hour results, so 01:00 pm comes after 11:00 am.
            Collections.sort(getTimes, Comparator.comparing(o -> Utils.convert24hour(o)));
        } else {
            getTimes.clear();
        }

        if (getTimes.equals(unsortedTimes) || getTimes.isEmpty()) {
            return editText;
        } else {
            // Time blocks are written in sorted order, each time taking the first unused block
            // that starts with it.
            ArrayList<String> segments = new ArrayList<>(Arrays.asList(editText.split("\u3014tim\u3015")));
            for (int i = 0; i < getTimes.size(); i++) {
                String time = getTimes.get(i);
                for (String v : segments) {
                    if (v.length() >= 8 && v.startsWith(time)) {
                        segments.remove(v);
                        // Every block except the last must end with the item separator so the next
                        // tag starts a new item; the last block loses its trailing separator,
                        // which is three characters long.
                        if (i < (getTimes.size() - 1)) {
                            if (!v.endsWith("\u3014\u2235\u3015")) {
                                builder.append("\u3014tim\u3015" + v + "\u3014\u2235\u3015");
                            } else {
                                builder.append("\u3014tim\u3015" + v);
                            }
                        } else {
                            if (v.endsWith("\u3014\u2235\u3015")) {
                                v = v.substring(0, v.length() - 3);
                            }
                            builder.append("\u3014tim\u3015" + v);
                        }
                        break;
                    }
                }
            }
            return builder.toString();
        }
    }

    /**
     * Plain-text export: trimmed non-empty edit text, and for each checklist its title, the header
     * tag up to the bar, on its own line, then the checklist text. Media and time views are left
     * out, and the final trim removes trailing breaks.
     */
    public String itemNoteString(int mode) {
        StringBuilder builder = new StringBuilder();
        int num = allLayout.getChildCount();

        for (int index = 1; index < num; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                AREditText et = (AREditText) itemView;
                String text = et.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    builder.append(text);
                    // mode 0 separates blocks with one line break. Any other value leaves a blank
                    // line between them.
                    builder.append(mode == 0 ? "\n" : "\n\n");
                }
            } else if (itemView instanceof LinearLayout) {
                if (itemView.getTag().equals("\u3014che\u3015")) {
                    CheckListView checkListView = (CheckListView) itemView;
                    CheckListViewItem headerView = checkListView.getChildAt(0);
                    if (headerView.isHeaderView()) {
                        String getHeader = headerView.getTag().toString();
                        String[] separate_tag = getHeader.split(Character.toString('\u2015'));

                        builder.append(separate_tag[0]);
                        builder.append("\n");
                    }
                    String getChecklist = convertChecklistString(checkListView.getManager(), checkListView);
                    builder.append(getChecklist);
                    builder.append(mode == 0 ? "\n" : "\n\n");
                }
            }
        }
        return builder.toString().trim();
    }

    /**
     * Full paths of image items whose file exists in the photo folder, in layout order.
     */
    public ArrayList<String> itemPhotoArray() {
        ArrayList<String> getPhotos = new ArrayList<>();
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof RelativeLayout) {
                DataImageView imageView = findView.findViewById(R.id.editor_imageView);
                String fileName = PathUtils.DIRECTORY_PHOTO + imageView.getImageName();
                if (new File(fileName).exists()) {
                    getPhotos.add(fileName);
                }
            }
        }
        return getPhotos;
    }

    /**
     * Image entries whose file exists, plus every video entry, each written as the item's tag
     * followed by the file name.
     */
    public ArrayList<String> itemMimeTypeMediaArray() {
        ArrayList<String> getList = new ArrayList<>();
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof RelativeLayout) {
                DataImageView imageView = findView.findViewById(R.id.editor_imageView);
                String fileName = imageView.getImageName();
                String filePath = PathUtils.DIRECTORY_PHOTO + fileName;
                if (new File(filePath).exists()) {
                    getList.add(findView.getTag() + fileName);
                }
            } else {
                if (findView instanceof FrameLayout
                        && findView.getTag().equals("\u3014vid\u3015")) {
                    JZVideoPlayerStandard videoPlayer = findView.findViewById(R.id.videoPlayer);
                    String fileName = videoPlayer.getVideoName();
                    getList.add(findView.getTag() + fileName);
                }
            }
        }
        return getList;
    }


    /**
     * Names of existing image files, one per line with no trailing break; itemAudioPath and
     * itemVideoPath follow the same pattern.
     */
    public String itemImagePath() {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof RelativeLayout) {
                DataImageView imageView = findView.findViewById(R.id.editor_imageView);
                String fileName = imageView.getImageName();
                String filePath = PathUtils.DIRECTORY_PHOTO + fileName;
                if (new File(filePath).exists()) {
                    if (count > 0) {
                        builder.append("\n");
                    }
                    builder.append(fileName);
                    count++;
                }
            }
        }
        return builder.toString();
    }

    public String itemAudioPath() {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof FrameLayout
                    && findView.getTag().equals("\u3014rec\u3015")) {
                AudioPlayback audioView = findView.findViewById(R.id.audioPlayback);
                String fileName = audioView.getAudioName();
                String filePath = PathUtils.DIRECTORY_AUDIO + fileName;
                if (new File(filePath).exists()) {
                    if (count > 0) {
                        builder.append("\n");
                    }
                    builder.append(fileName);
                    count++;
                }
            }
        }
        return builder.toString();
    }

    public String itemVideoPath() {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof FrameLayout
                    && findView.getTag().equals("\u3014vid\u3015")) {
                JZVideoPlayerStandard videoPlayer = findView.findViewById(R.id.videoPlayer);
                // Existence is checked on the player's full path, while the name is what gets
                // written.
                String filePath = videoPlayer.getVideoPath();
                if (new File(filePath).exists()) {
                    if (count > 0) {
                        builder.append("\n");
                    }
                    builder.append(videoPlayer.getVideoName());
                    count++;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Raw time view tags, time, bar and colour, in layout order.
     */
    public ArrayList<String> itemTimeArray(){
        ArrayList<String> getList = new ArrayList<>();
        for (int i = 1; i < allLayout.getChildCount(); ++i){
            View childView = allLayout.getChildAt(i);
            if (childView instanceof LinearLayout
                    && childView.getTag().equals("\u3014tim\u3015")){
                LinearLayout li = (LinearLayout) childView;
                LinearLayout view = li.findViewById(R.id.time_view);
                getList.add(view.getTag().toString());
            }
        }
        return getList;
    }

    /**
     * Counts video items whether or not their files exist.
     */
    public int itemVideoCount() {
        int count = 0;
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof FrameLayout
                    && findView.getTag().equals("\u3014vid\u3015")) {
                count++;
            }
        }
        return count;
    }

    public int itemAudioCount() {
        int count = 0;
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof FrameLayout
                    && findView.getTag().equals("\u3014rec\u3015")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reflects the last buildEditData call, the only place saveVideoPaths is filled.
     */
    public boolean emptySaveVideoPaths() {
        return saveVideoPaths.isEmpty();
    }

    /**
     * A note counts as empty when it has no non-blank text, no image, no video or audio item and
     * no checklist; time views alone do not make it non-empty.
     */
    public boolean isEmptyData() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof AREditText) {
                AREditText edit = (AREditText) findView;
                String text = edit.getText().toString().trim();
                if (!TextUtils.isEmpty(text))
                    return false;
            } else if (findView instanceof RelativeLayout) {
                return false;
            } else if (findView instanceof FrameLayout) {
                return false;
            } else if (findView instanceof LinearLayout) {
                if (findView.getTag().equals("\u3014che\u3015")) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isEmptyPhoto() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof RelativeLayout)
                return false;
        }
        return true;
    }

    public boolean isEmptyAudio() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof FrameLayout) {
                if (findView.getTag().equals("\u3014rec\u3015"))
                    return false;
            }
        }
        return true;
    }

    public boolean isEmptyVideo() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof FrameLayout) {
                if (findView.getTag().equals("\u3014vid\u3015"))
                    return false;
            }
        }
        return true;
    }

    public void deleteUnusedFiles() {
        deleteUnusedPhotos();
        deleteUnusedAudios();
        deleteUnusedVideos();
    }

    /**
     * Deletes inserted images that the last buildEditData did not save. removeAll leaves
     * insertImages holding only the deleted names.
     */
    public void deleteUnusedPhotos() {
        if (insertImages.isEmpty())
            return;
        insertImages.removeAll(saveImages);
        if (!insertImages.isEmpty()) {
            for (String removeImage : insertImages) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + removeImage);
            }
        }
    }

    public void deleteUnusedVideos() {
        if (insertVideoNames.isEmpty())
            return;
        insertVideoNames.removeAll(saveVideoNames);
        if (!insertVideoNames.isEmpty()) {
            // video delete
            for (String removeVideo : insertVideoNames) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_VIDEO + removeVideo);
                // Each deleted video also loses its thumbnail, the same name with .jpg in the
                // photo folder.
                PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + removeVideo.replace(".mp4", ".jpg"));
            }
        }
    }

    public void deleteUnusedAudios() {
        if (insertAudios.isEmpty())
            return;
        insertAudios.removeAll(saveAudios);
        if (!insertAudios.isEmpty()) {
            for (String removeAudio : insertAudios) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_AUDIO + removeAudio);
            }
        }
    }

    /**
     * Deletes every inserted image and audio file, saved or not; videos are left alone.
     */
    public void deleteInsertFiles() {
        if (!insertImages.isEmpty()) {
            for (String removeImage : insertImages) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + removeImage);
            }
        }
        if (!insertAudios.isEmpty()) {
            for (String removeAudio : insertAudios) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_AUDIO + removeAudio);
            }
        }
    }

    /**
     * Deletes inserted images and audio except those from the restored data in mMediaArray. Image
     * names come from HtmlUtils.getImageName, and audio names drop the five-character tag.
     */
    public void deleteAddFiles() {
        ArrayList<String> getImages = new ArrayList<>();
        ArrayList<String> getAudios = new ArrayList<>();
        if (!mMediaArray.isEmpty()) {
            for (String itemAdd : mMediaArray) {
                if (itemAdd.startsWith("\u3014img\u3015")) {
                    getImages.add(HtmlUtils.getImageName(itemAdd));
                } else if (itemAdd.startsWith("\u3014rec\u3015")) {
                    getAudios.add(itemAdd.substring(5));
                }
            }
        }

        insertImages.removeAll(getImages);
        if (!insertImages.isEmpty()) {
            for (String removeImage : insertImages) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + removeImage);
            }
        }
        insertAudios.removeAll(getAudios);
        if (!insertAudios.isEmpty()) {
            for (String removeAudio : insertAudios) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_AUDIO + removeAudio);
            }
        }
    }

    /**
     * Calls onDestroy on the player of every audio item.
     */
    public void destroyAllAudios() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof FrameLayout) {
                if (childView.getTag().equals("\u3014rec\u3015")) {
                    AudioPlayback audio = childView.findViewById(R.id.audioPlayback);
                    audio.onDestroy();
                }
            }
        }
    }

    public void pauseAllAudios() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof FrameLayout) {
                if (childView.getTag().equals("\u3014rec\u3015")) {
                    AudioPlayback audio = childView.findViewById(R.id.audioPlayback);
                    audio.pauseAudio();
                }
            }
        }
    }

    public void releaseAllAudios() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof FrameLayout) {
                if (childView.getTag().equals("\u3014rec\u3015")) {
                    AudioPlayback audio = childView.findViewById(R.id.audioPlayback);
                    audio.releaseAudio();
                }
            }
        }
    }

    /**
     * Releases JZVideoPlayer's global playback only when one of this editor's players has the URL
     * now playing, and does it once.
     */
    public void releaseAllVideos() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof FrameLayout) {
                if (childView.getTag().equals("\u3014vid\u3015")) {
                    JZVideoPlayer videoPlayer = childView.findViewById(R.id.videoPlayer);
                    if (videoPlayer != null && videoPlayer.getCurrentUrl().equals(JZMediaManager.CURRENT_PLAYING_URL)) {
                        JZVideoPlayer.releaseAllVideos();
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the note has any video item, releases all playback, clears saved progress and cancels the
     * progress timer, once.
     */
    public void stopAllVideos() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof FrameLayout) {
                if (childView.getTag().equals("\u3014vid\u3015")) {
                    JZVideoPlayer.releaseAllVideos();
                    JZVideoPlayer.clearSavedProgress(getContext(), null);
                    JZVideoPlayer.cancelProgressTimer();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the layout from buildEditData output. Media pieces are added to mMediaArray, the
     * view at index 1 is replaced by the pieces in order, and an empty edit is appended when the
     * last item is not an edit. Empty input returns before anything changes.
     */
    public void restoreDecoData(String mHtml, boolean first_focus) {
        if (Utils.isEmpty(mHtml)) return;
        this.mHtml = mHtml;
        areStopMonitor();

        String[] fileArray = mHtml.split("\u3014\u2235\u3015");
        for (String file : fileArray) {
            if (file.startsWith("\u3014img\u3015")
                    || file.startsWith("\u3014vid\u3015")
                    || file.startsWith("\u3014rec\u3015")) {
                mMediaArray.add(file);
            }
        }

        // The view at index 1, normally the starting edit, is removed so the restored pieces begin
        // right under the header.
        View removeView = allLayout.getChildAt(1);
        allLayout.removeView(removeView);
        addItemAtIndexR(fileArray, 1);

        int index = allLayout.getChildCount() - 1;
        View lastView = allLayout.getChildAt(index);
        if (!(lastView instanceof AREditText)) {
            addEditTextAtIndexR(index + 1, "");
        }

        editLayoutParams();
        areStartMonitor();

        if (first_focus)
            setFirstEditFocus();
    }

    /**
     * index advances once per piece, including pieces with an unknown tag and checklists that fail
     * to build, which add no view.
     */
    private void addItemAtIndexR(String[] fileArray, int index) {
        for (String file : fileArray) {
            if (file.startsWith("\u3014txt\u3015")) {
                addEditTextAtIndexR(index, file.substring(5));
            } else if (file.startsWith("\u3014img\u3015")) {
                String imagePath = file.substring(5);
                // A scale suffix marks a shrunk image; the stored number is not parsed, and the
                // current imageScale preference is used instead.
                if (imagePath.contains((Character.toString('\u2015')))) {
                    String[] itemImage = imagePath.split(Character.toString('\u2015'));
                    float scale = Utils.pref.getFloat("imageScale", 0.5f);
                    addImageViewAtIndexR(index, itemImage[0], scale);
                } else {
                    addImageViewAtIndexR(index, imagePath);
                }
            } else if (file.startsWith("\u3014vid\u3015")) {
                String videoPath = file.substring(5);
                // Saved video names get DIRECTORY_VIDEO in front, so addVideoAtIndexR takes its
                // saved-video branch.
                addVideoAtIndexR(index, PathUtils.DIRECTORY_VIDEO + videoPath);
            } else if (file.startsWith("\u3014rec\u3015")) {
                String audioPath = file.substring(5);
                addAudioViewAtIndexR(index, audioPath);
            } else if (file.startsWith("\u3014tim\u3015")) {
                String timeView = file.substring(5);
                String[] timeGet = timeView.split(Character.toString('\u2015'));
                // A time piece with no colour, or one that Color.parseColor rejects, falls back to
                // #E47DF9.
                String colorType = "#E47DF9";
                if (timeGet.length > 1) {
                    colorType = timeGet[1];
                }
                try {
                    Color.parseColor(colorType);
                } catch (Exception e) {
                    colorType = "#E47DF9";
                }
                addTimeViewAtIndexR(index, timeGet[0], colorType);
            } else if (file.startsWith("\u3014che\u3015")) {
                String checkView = file.substring(5);
                String[] byNotes = checkView.split("\u3014\uff04\u3015", -1);
                String[] todoMsg = byNotes[0].split(Character.toString('\u2015'));
                String getTodo = byNotes[1];
                String todoHeader = todoMsg[0];
                String hexColor = todoMsg[1];

                addCheckListAtIndexR(index, getTodo, todoHeader, hexColor);
            }
            index++;
        }
    }

    /**
     * Restores an edit from stored HTML through fromHtml and adds it without animation.
     */
    private void addEditTextAtIndexR(int index, String editStr) {
        AREditText editText = createEditText();
        editText.fromHtml(editStr);
        allLayout.setLayoutTransition(null);
        allLayout.addView(editText, index);
        allLayout.setLayoutTransition(mTransitioner);
    }

    // set shared text into the focused edit
    public void insertShareText(String et_text) {
        // Replaces the focused edit's whole text and moves the cursor to the end; empty input is
        // ignored.
        if (!TextUtils.isEmpty(et_text)) {
            lastFocusEdit.setText(et_text);
            lastFocusEdit.setSelection(lastFocusEdit.length());
        }
    }

    /**
     * First edit below the header, or null when there is none.
     */
    private AREditText getFirstEdit() {
        int count = allLayout.getChildCount();
        for (int i = 1; i < count; i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                return (AREditText) view;
            }
        }
        return null;
    }

    public void setFirstEditFocus() {
        AREditText firstEdit = getFirstEdit();
        if (firstEdit != null) {
            firstEdit.requestFocus();
            firstEdit.setSelection(0);
            lastFocusEdit = firstEdit;
        }
    }

    /**
     * Sets the hint only when the header and a single edit are the whole content.
     */
    private void setFirstEditHint() {
        if (allLayout.getChildCount() == 2) {
            View view = allLayout.getChildAt(1);
            if (view instanceof AREditText) {
                AREditText edit = (AREditText) view;
                String viewHint = getContext().getString(R.string.memo_003);
                edit.setHint(viewHint);
            }
        }
    }

    /**
     * Last edit searched from the bottom; onBackspacePress uses it so the last edit is not
     * removed.
     */
    private AREditText getLastEdit() {
        for (int i = allLayout.getChildCount() - 1; i >= 1; i--) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                return (AREditText) view;
            }
        }
        return null;
    }

    /**
     * 最后一个EditText占满剩余空间，其余EditText高度自适应
     */
    private void editLayoutParams() {
        // Walks from the bottom: the first edit met gets MATCH_PARENT to fill the rest of the
        // screen, and every other edit gets WRAP_CONTENT. It has to run again after any change
        // that can alter which edit is last.
        LinearLayout.LayoutParams match = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int start = allLayout.getChildCount() - 1;
        int count = 0;
        for (int i = start; i >= 1; i--) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                AREditText edit = (AREditText) view;
                if (count == 0) edit.setLayoutParams(match);
                else edit.setLayoutParams(wrap);
                count++;
            }
        }
    }

    /**
     * Double-tab gesture on Body
     */
    public class DoubleTabGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector receiving the gesture, so onDoubleTap
            // can fire.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ((DecoAddActivity) getContext()).EditMemo();
            // Consumes the second tap after calling EditMemo on DecoAddActivity.
            return true;
        }
    }

    /**
     * Makes the note read-only. Edits lose focus, click and long-click and get the movement
     * method, and with note_double_tab on and bodyBlock off their touches go to gestureDetector.
     * Media controls are hidden, time views and checklist headers stop taking taps, and checklist
     * items leave edit mode.
     */
    public void viewMode() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof AREditText) {
                AREditText edit = (AREditText) findView;
                initMovementMethod(edit);
                edit.setFocusable(false);
                edit.setFocusableInTouchMode(false);
                edit.setClickable(false);
                edit.setLongClickable(false);
                boolean isDoubleTap = Utils.pref.getBoolean("note_double_tab", true);
                if (isDoubleTap && !((DecoAddActivity) getContext()).bodyBlock)
                    edit.setOnTouchListener((v, event) -> gestureDetector == null || gestureDetector.onTouchEvent(event));
            } else if (findView instanceof RelativeLayout) {
                View delImg = findView.findViewById(R.id.editor_image_menu);
                View scale = findView.findViewById(R.id.editor_image_scale);
                View crop = findView.findViewById(R.id.editor_image_crop);
                View down = findView.findViewById(R.id.editor_image_down);
                View up = findView.findViewById(R.id.editor_image_up);

                delImg.setVisibility(View.GONE);
                scale.setVisibility(View.GONE);
                crop.setVisibility(View.GONE);
                down.setVisibility(View.GONE);
                up.setVisibility(View.GONE);
            } else if (findView instanceof FrameLayout) {
                if (findView.getTag().equals("\u3014vid\u3015")) {
                    View delImg = findView.findViewById(R.id.video_menu);
                    delImg.setVisibility(View.GONE);
                } else if (findView.getTag().equals("\u3014rec\u3015")) {
                    View imageView = findView.findViewById(R.id.audio_menu);
                    imageView.setVisibility(View.GONE);
                }
            } else if (findView instanceof LinearLayout) {
                if (findView.getTag().equals("\u3014tim\u3015")) {
                    LinearLayout li = (LinearLayout) findView;
                    LinearLayout timeView = li.findViewById(R.id.time_view);
                    timeView.setClickable(false);
                } else if (findView.getTag().equals("\u3014che\u3015")) {
                    CheckListView checkListView = (CheckListView) findView;
                    CheckListViewItem headerView = checkListView.getChildAt(0);
                    if (headerView.isHeaderView()) {
                        LinearLayout todo_view = headerView.findViewById(R.id.todo_view);
                        todo_view.setClickable(false);
                    }
                    checkListView.setItemEditMode(false);
                }
            }
        }
    }

    /**
     * Reverses viewMode. Image and audio menus go back to the unselected first step, and with
     * note_double_tab on the touch listener returns false, so touches reach the edit again.
     */
    public void editMode() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View findView = allLayout.getChildAt(i);
            if (findView instanceof AREditText) {
                AREditText edit = (AREditText) findView;
                edit.setFocusable(true);
                edit.setFocusableInTouchMode(true);
                edit.setClickable(true);
                edit.setLongClickable(true);
                boolean isDoubleTap = Utils.pref.getBoolean("note_double_tab", true);
                if (isDoubleTap)
                    edit.setOnTouchListener((v, event) -> false);
            } else if (findView instanceof RelativeLayout) {
                ImageView delImg = findView.findViewById(R.id.editor_image_menu);
                delImg.setBackgroundResource(R.drawable.ic_photo_menu_s);
                delImg.setSelected(false);
                delImg.setVisibility(View.VISIBLE);
            } else if (findView instanceof FrameLayout) {
                if (findView.getTag().equals("\u3014vid\u3015")) {
                    View delImg = findView.findViewById(R.id.video_menu);
                    delImg.setVisibility(View.VISIBLE);
                } else if (findView.getTag().equals("\u3014rec\u3015")) {
                    ImageView delImg = findView.findViewById(R.id.audio_menu);
                    delImg.setImageResource(R.drawable.ic_action_menu_m);
                    delImg.setSelected(false);
                    delImg.setVisibility(View.VISIBLE);
                }
            } else if (findView instanceof LinearLayout) {
                if (findView.getTag().equals("\u3014tim\u3015")) {
                    LinearLayout li = (LinearLayout) findView;
                    LinearLayout timeView = li.findViewById(R.id.time_view);
                    timeView.setClickable(true);
                } else if (findView.getTag().equals("\u3014che\u3015")) {
                    CheckListView checkListView = (CheckListView) findView;
                    CheckListViewItem headerView = checkListView.getChildAt(0);
                    if (headerView.isHeaderView()) {
                        LinearLayout todo_view = headerView.findViewById(R.id.todo_view);
                        todo_view.setClickable(true);
                    }
                    checkListView.setItemEditMode(true);
                }
            }
        }
    }

    /**
     * Must be set before any animation, player, audio or checklist code runs, since all of them
     * read activity.
     */
    public void setActivity(Activity appActivity) {
        activity = appActivity;
    }

    /**
     * Binds the toolbar to the first edit and makes that edit lastFocusEdit. A first edit must
     * exist, and the focus listeners depend on editorBar being set here.
     */
    public void setAREToolbar(ARE_Toolbar toolbar) {
        editorBar = toolbar;
        lastFocusEdit = getFirstEdit();
        editorBar.setEditText(lastFocusEdit);
        lastFocusEdit.setFixedToolbar(editorBar);
    }

    public void setTypeface(Typeface tf) {
        typeface = tf;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Applies the typeface to all edits and to checklist items, skipping each checklist's header
     * at child 0; setTypeface only changes what new edits receive.
     */
    public void updateTypeface(Typeface type) {
        typeface = type;
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                AREditText edit = (AREditText) view;
                edit.setTypeface(type);
            } else if (view instanceof LinearLayout) {
                if (view.getTag().equals("\u3014che\u3015")) {
                    CheckListView checkListView = (CheckListView) view;
                    for (int ii = 1; ii < checkListView.getChildCount(); ii++) {
                        CheckListViewItem group = checkListView.getChildAt(ii);
                        group.updateTypeFace();
                    }
                }
            }
        }
    }

    /**
     * Typeface.DEFAULT unless keepUserFont is on and userFont names a file that exists in
     * PathUtils.DIRECTORY_FONT.
     */
    public Typeface defaultTypeface() {
        Typeface type = Typeface.DEFAULT;
        String userFont = "Default";

        boolean isUserFont = Utils.pref.getBoolean("keepUserFont", false);
        if (isUserFont)
            userFont = Utils.pref.getString("userFont", userFont);

        if (!TextUtils.isEmpty(userFont) && !userFont.equals("Default")) {
            File file = new File(PathUtils.DIRECTORY_FONT + userFont);
            if (file.exists()) {
                type = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + userFont);
            }
        }
        return type;
    }

    /**
     * Clears everything below the header from the bottom up, then adds a new first edit, which
     * becomes lastFocusEdit.
     */
    public void removeChildViews() {
        int count = allLayout.getChildCount();
        for (int i = count - 1; i >= 1; i--) {
            View removeView = allLayout.getChildAt(i);
            allLayout.removeView(removeView);
        }
        addFirstEdit();
    }

    public void clearFocusEditor() {
        lastFocusEdit.clearFocus();
    }

    public int getEditorSelectionStart() {
        return lastFocusEdit.getSelectionStart();
    }

    public int getEditorSelectionEnd() {
        return lastFocusEdit.getSelectionEnd();
    }

    /**
     * Applies the range only when lastFocusEdit has no selection, so an existing selection is
     * kept.
     */
    public void setEditorSelection(int start, int end) {
        int selectionStart = lastFocusEdit.getSelectionStart();
        int selectionEnd = lastFocusEdit.getSelectionEnd();
        if (selectionStart == selectionEnd)
            lastFocusEdit.setSelection(start, end);
    }

    /**
     * Restarts monitoring on every edit; the structural methods call areStopMonitor first and this
     * afterwards.
     */
    public void areStartMonitor() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof AREditText) {
                AREditText editText = (AREditText) childView;
                editText.startMonitor();
            }
        }
    }

    public void areStopMonitor() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View childView = allLayout.getChildAt(i);
            if (childView instanceof AREditText) {
                AREditText editText = (AREditText) childView;
                editText.stopMonitor();
            }
        }
    }

    /**
     * Drops trailing characters up to and including space, control characters too. Example: "ab
     * \n" becomes "ab".
     */
    public Editable rtrim(CharSequence source) {
        int len = source.length();
        while (len > 0 && source.charAt(len - 1) <= ' ') {
            len--;
        }
        return (Editable) source.subSequence(0, len);
    }

    /**
     * Mirror of rtrim at the start: " \tcd" becomes "cd".
     */
    public Editable ltrim(CharSequence source) {
        int len = source.length();
        int st = 0;
        while (st < len && source.charAt(st) <= ' ') {
            st++;
        }
        return (Editable) source.subSequence(st, len);
    }

    /**
     * Sizes the image view to layoutW by the file's ratio, and sizes the CardView too for a scaled
     * image. The file is then loaded at that size, centre-cropped with a cross-fade, skipping
     * memory and disk caches so each load reads the file again.
     */
    private void setImageGlide(ImageView imageView, String imagePath,
                               int layoutW, float scale) {
        int imageH = getBitmapHeight(imagePath, layoutW);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(layoutW, imageH));
        if (scale != 1.0f) {
            CardView cardView = (CardView) imageView.getParent();
            cardView.setLayoutParams(new RelativeLayout.LayoutParams(layoutW, imageH));
        }
        Glide.with(getContext())
                .load(imagePath)
                .apply(new RequestOptions()
                        .override(layoutW, imageH)
                        .centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);

        Utils.lightingColorFilter(imageView);
    }

    /**
     * Error placeholder: imageW wide and dimen_72 tall, less a 1 dp margin on every side, showing
     * the error icon on the rounded background.
     */
    private void setEmptyView(ImageView view, int imageW) {
        int height = getResources().getDimensionPixelSize(R.dimen.dimen_72);
        int padding = Utils.dp2px(1);
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(imageW - padding * 2, height - padding * 2);
        frameParam.setMargins(padding, padding, padding, padding);
        view.setLayoutParams(frameParam);
        view.setBackgroundResource(R.drawable.rounded_audio);
        view.setImageResource(R.drawable.ic_iv_photo_error);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_START);
    }

    /**
     * The video player and its mask card get the same size.
     */
    private void setVideoLayout(JZVideoPlayerStandard videoPlayer, CardView cardView,
                                int layoutW, int imageH) {
        videoPlayer.setLayoutParams(new FrameLayout.LayoutParams(layoutW, imageH));
        cardView.setLayoutParams(new FrameLayout.LayoutParams(layoutW, imageH));
    }

    private void setVideoGlide(ImageView imageView, String videoPath,
                               String imageName, int layoutW, int imageH) {
        // Takes the frame at 15 s, given in microseconds, at the target size. It saves the frame
        // as the thumbnail only when no thumbnail file exists yet; on failure the error drawable
        // is shown.
        Glide.with(RichTextEditor.this)
                .asBitmap()
                .load(videoPath)
                .apply(new RequestOptions().frame(15 * 1000000)
                        .override(layoutW, imageH)
                        .error(R.drawable.ic_empty_video))
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                        imageView.setImageBitmap(bitmap);
                        if (!PathUtils.fileExists(PathUtils.DIRECTORY_PHOTO + imageName))
                            BitmapUtils.saveBitmap(bitmap, PathUtils.DIRECTORY_PHOTO + imageName);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    private void setVideoImageGlide(ImageView imageView, String imagePath) {
        // Loads a stored thumbnail centre-cropped and, like setImageGlide, skips both caches.
        Glide.with(RichTextEditor.this)
                .load(imagePath)
                .apply(new RequestOptions().centerCrop()
                        .error(R.drawable.ic_empty_video))
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }
}
