/*
 * Hosts the collage editor: photo paths arrive in the launching Intent, a layout is picked for
 * their count, and the photos are loaded into a PuzzleView, one area each. A horizontal list of
 * layouts lets the user switch layout while keeping each piece's photo and transform. Aspect
 * buttons animate the view's height between a minimum and the space available. Toolbar buttons
 * replace, rotate or flip through the PuzzleView, or cycle its line width, while
 * handlingPiecePosition tracks the selected piece. Saving renders the view to a file and returns
 * its name to the caller, and back shows a dialog offering to discard or save.
 */
package com.priviria.puzzle;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.lib.puzzle.PuzzleLayout;
import com.priviria.lib.puzzle.PuzzlePiece;
import com.priviria.lib.puzzle.PuzzleView;
import com.priviria.lib.simplecropview.animation.SimpleValueAnimator;
import com.priviria.lib.simplecropview.animation.SimpleValueAnimatorListener;
import com.priviria.lib.simplecropview.animation.ValueAnimatorV14;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PuzzleActivity extends BaseActivity {

    /**
     * Smallest frame height allowed: getNewHeight never returns less, and the "0:1" flag maps
     * straight to it.
     */
    private static final int MIN_OBLIQUE_SIZE = Utils.dp2px(128);

    private PuzzleView puzzleView;
    private PuzzleLayout puzzleLayout;
    private View sizePrevView = null;
    private CustomDialog mCustomDialog;

    private ArrayList<String> bitmapPaths;
    private RecyclerView puzzleList;
    private SimpleValueAnimator mAnimator = null;
    private Interpolator mInterpolator = new DecelerateInterpolator();
    private boolean mIsAnimating = false;
    /**
     * MAX_OBLIQUE_SIZE and OBLIQUE_WIDTH stay zero until onCreate sets them. CURRENT_H starts
     * equal to the width OBLIQUE_WIDTH will get, so the frame opens square, and it changes only
     * when a height animation finishes.
     */
    private int MAX_OBLIQUE_SIZE, OBLIQUE_WIDTH, CURRENT_H = Utils.SCREEN_WIDTH - Utils.dp2px(40);
    /**
     * Index of the piece the user last selected, updated by the PuzzleView listener and passed to
     * every addPieceIndex call.
     */
    private int handlingPiecePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.puzzle_activity);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

        puzzleView = findViewById(R.id.puzzleView);
        puzzleList = findViewById(R.id.puzzle_list);
        // Height cap for the frame: screen height minus the action bar and a 48dp margin. It is
        // computed here because the action bar height needs this Activity.
        MAX_OBLIQUE_SIZE = Utils.SCREEN_HEIGHT - Utils.getActionBarHeight(this) - Utils.dp2px(48);
        OBLIQUE_WIDTH = Utils.SCREEN_WIDTH - Utils.dp2px(40);

        // initProcess only wires buttons. initUI must come after it because it reads the Intent,
        // builds the layout list and schedules photo loading.
        initProcess();
        initUI();
        Utils.photoMaskVisibility(findViewById(R.id.puzzle_mask));
        backPressedCallback();
    }

    public void toolbarClick(View v) {
        // Clicks are ignored whenever Utils.clickInterval() returns false; the same gate guards
        // the size buttons.
        if (!Utils.clickInterval()) return;

        if (v.getId() == R.id.close) {
            finish();

        } else if (v.getId() == R.id.save) {
            save();
        }
    }

    private void initProcess() {
        ImageView btn_replace, btn_flip_h, btn_flip_v, btn_rotate, btn_line_size;
        btn_replace = findViewById(R.id.btn_replace);
        btn_flip_h = findViewById(R.id.btn_flip_horizontal);
        btn_flip_v = findViewById(R.id.btn_flip_vertical);
        btn_rotate = findViewById(R.id.btn_rotate);
        btn_line_size = findViewById(R.id.btn_line_size);

        btn_replace.setOnClickListener(v -> Utils.openGallery(PuzzleActivity.this, 1));
        btn_rotate.setOnClickListener(v -> puzzleView.rotate(90));
        btn_flip_h.setOnClickListener(v -> puzzleView.flipHorizontally());
        btn_flip_v.setOnClickListener(v -> puzzleView.flipVertically());
        btn_line_size.setOnClickListener(v -> {
            // Cycles the stored line width 0 to 8 to 14 to 20 and back to 0, and any other stored
            // value restarts at 0. Zero means no lines are drawn, and the new value is saved so
            // initUI restores it next time.
            int lineSize = Utils.pref.getInt("puzzle_line", 0);
            if (lineSize == 0) {
                lineSize = 8;
            } else if (lineSize == 8) {
                lineSize = 14;
            } else if (lineSize == 14) {
                lineSize = 20;
            } else {
                lineSize = 0;
            }

            if (lineSize == 0) {
                puzzleView.setNeedDrawLine(false);
            } else {
                puzzleView.setNeedDrawLine(true);
                puzzleView.setLineSize(lineSize);
            }
            Utils.savePrefs("puzzle_line", lineSize);
        });
    }

    private void initUI() {
        Intent intent = getIntent();
        // bitmapPaths is rewritten in place on layout switches and photo replacement, so it tracks
        // the photos currently shown.
        bitmapPaths = intent.getStringArrayListExtra("collage_path");

        // The panel is built before the layout because its adapter needs the photo count; the
        // default layout is position 0 for that count.
        initPuzzlePanel();
        puzzleLayout = PuzzleUtils.getPuzzleLayout(PuzzleUtils.getTheme(bitmapPaths.size(), 0), bitmapPaths.size(), 0);
        initPuzzleView();

        int lineSize = Utils.pref.getInt("puzzle_line", 0);
        if (lineSize == 0) {
            puzzleView.setNeedDrawLine(false);
        } else {
            puzzleView.setNeedDrawLine(true);
            puzzleView.setLineSize(lineSize);
        }

        // Loading is posted to the view's queue so it runs after onCreate has finished configuring
        // the PuzzleView and its layout.
        puzzleView.post(new Runnable() {
            @Override
            public void run() {
                loadPhoto();
            }
        });
    }

    private void loadPhoto() {
        if (bitmapPaths == null) {
            Utils.showToast(this, getString(R.string.vivi_032));
            return;
        }

        // Only as many photos as the layout has areas are loaded; for example, four paths with a
        // three-area layout load the first three.
        final int count = Math.min(bitmapPaths.size(), puzzleLayout.getAreaCount());
        for (int i = 0; i < count; i++) {
            final String path = bitmapPaths.get(i);
            final int position = i;
            // Each image is decoded to fit within the screen size and bypasses Glide's memory and
            // disk caches. Loads complete asynchronously and in any order, so position is captured
            // per iteration to place each bitmap in its own area.
            Glide.with(getApplicationContext()).asBitmap().load(path).apply(new RequestOptions().override(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT).
                    centerInside()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    puzzleView.addPieceIndex(position, handlingPiecePosition, resource, path);

                    // a single photo fills both areas of the layout
                    if (count == 1) {
                        puzzleView.addPieceIndex(1, handlingPiecePosition, resource, path);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
    }

    private void initPuzzlePanel() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        puzzleList.setLayoutManager(layoutManager);
        puzzleList.setHasFixedSize(true);

        PuzzleAdapter adapter = new PuzzleAdapter(this, PuzzleUtils.getPuzzleItems(this,
                bitmapPaths.size()), bitmapPaths.size());
        puzzleList.setAdapter(adapter);
        adapter.setOnItemClickListener(new PuzzleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int theme, int pieceSize, int position) {
                // Before the layout changes, each current piece's path, drawable and matrix are
                // copied in piece order, and bitmapPaths is rebuilt from them, so photos keep
                // their order and transforms. With no pieces yet, bitmapPaths is left as it was
                // and nothing is re-added.
                ArrayList<Matrix> matrices = new ArrayList<>();
                ArrayList<Drawable> drawables = new ArrayList<>();
                List<PuzzlePiece> pieces = puzzleView.getPuzzlePieces();
                if (pieces.size() != 0) {
                    bitmapPaths.clear();
                    for (int n = 0; n < pieces.size(); n++) {
                        PuzzlePiece piece = pieces.get(n);
                        bitmapPaths.add(piece.getPath());
                        drawables.add(piece.getDrawable());
                        matrices.add(piece.getMatrix());
                    }
                }

                puzzleLayout = PuzzleUtils.getPuzzleLayout(theme, pieceSize, position);
                // initPuzzleView applies the new layout and resets the view size to OBLIQUE_WIDTH
                // by CURRENT_H, so the chosen aspect survives the switch.
                initPuzzleView();

                for (int i = 0; i < drawables.size(); i++) {
                    // Pieces are re-added by index into the new layout, pairing the drawable,
                    // matrix and path that share each index.
                    puzzleView.addPieceIndex(i, handlingPiecePosition, drawables.get(i), matrices.get(i), bitmapPaths.get(i));
                }
            }
        });

        // button1_1 starts as the selected size button, and sizePrevView points to it so the first
        // click on another size button deselects it.
        TextView button11 = findViewById(R.id.button1_1);
        button11.setSelected(true);
        this.sizePrevView = button11;
    }

    private void initPuzzleView() {
        puzzleView.setPuzzleLayout(puzzleLayout);
        puzzleView.setTouchEnable(true);
        puzzleView.getLayoutParams().width = OBLIQUE_WIDTH;
        puzzleView.getLayoutParams().height = CURRENT_H;

        // Keeps handlingPiecePosition in step with the view's selection so later addPieceIndex
        // calls receive it.
        puzzleView.setOnPieceSelectedListener(new PuzzleView.OnPieceSelectedListener() {
            @Override
            public void onPieceSelected(PuzzlePiece piece, int position) {
                handlingPiecePosition = position;
            }
        });
    }

    public void puzzleClick(View v) {
        if (!Utils.clickInterval()) return;
        Utils.playAnimateButton(v);

        TextView sizeView = (TextView) v;
        // Selecting a new button deselects the previous one through unSelectedSizePreView, which
        // also nulls sizePrevView before it is set to v. Clicking the same button again keeps it
        // selected and still recalculates.
        if (v != sizePrevView) {
            sizeView.setSelected(true);

            unSelectedSizePreView();
            sizePrevView = v;
        }

        // The button's tag holds the aspect flag read by getNewHeight, such as "4:3".
        String flag = sizeView.getTag().toString();
        reCalculateFrameRect(flag);
    }

    private void reCalculateFrameRect(String flag) {
        // A running animation is cancelled first so two animations never drive the height at once.
        if (mIsAnimating) {
            getAnimator().cancelAnimation();
        }

        // Example: with OBLIQUE_WIDTH 1000 px and flag "16:9", getNewHeight gives 562, which is
        // then capped at MAX_OBLIQUE_SIZE.
        int newLength = getNewHeight(flag, OBLIQUE_WIDTH);
        newLength = Math.min(newLength, MAX_OBLIQUE_SIZE);

        // diffH is measured from CURRENT_H, the height at the end of the last finished animation;
        // a zero difference skips animating.
        final float diffH = newLength - CURRENT_H;
        if (Math.abs(diffH) == 0) return;

        SimpleValueAnimator animator = getAnimator();
        animator.addAnimatorListener(new SimpleValueAnimatorListener() {
            @Override
            public void onAnimationStarted() {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationUpdated(float scale) {
                // Height moves from CURRENT_H by diffH times scale; with CURRENT_H 1000 and diffH
                // -250, scale 0.5 gives 875.
                puzzleView.getLayoutParams().height = (int) (CURRENT_H + diffH * scale);
                puzzleView.requestLayout();
            }

            @Override
            public void onAnimationFinished() {
                // CURRENT_H is committed only here, from the final height, so the next change
                // measures from it.
                CURRENT_H = puzzleView.getLayoutParams().height;
                mIsAnimating = false;
            }
        });

        animator.startAnimation(300);
    }

    /**
     * Lazily creates one animator that every height change reuses, driven by the decelerating
     * mInterpolator.
     */
    private SimpleValueAnimator getAnimator() {
        setupAnimatorIfNeeded();
        return mAnimator;
    }

    private void setupAnimatorIfNeeded() {
        if (mAnimator == null) {
            mAnimator = new ValueAnimatorV14(mInterpolator);
        }
    }

    /**
     * Flags are width:height, and the result is the frame height for the given width, computed as
     * rectW * h / w with integer division; width 900 with "3:4" gives 900 * 4 / 3 = 1200. "0:1"
     * returns the minimum, "1:0" the screen height less 48dp, and unknown flags keep the width,
     * giving a square. Every result is raised to at least MIN_OBLIQUE_SIZE.
     */
    private int getNewHeight(String flag, int rectW) {
        switch (flag) {
            case "0:1":
                rectW = MIN_OBLIQUE_SIZE;
                break;
            case "1:0":
                rectW = Utils.SCREEN_HEIGHT - Utils.dp2px(48);
                break;
            case "1:2":
                rectW = rectW * 2;
                break;
            case "2:1":
                rectW = rectW / 2;
                break;
            case "2:3":
                rectW = rectW * 3 / 2;
                break;
            case "3:2":
                rectW = rectW * 2 / 3;
                break;
            case "3:4":
                rectW = rectW * 4 / 3;
                break;
            case "4:3":
                rectW = rectW * 3 / 4;
                break;
            case "4:5":
                rectW = rectW * 5 / 4;
                break;
            case "5:4":
                rectW = rectW * 4 / 5;
                break;
            case "16:9":
                rectW = rectW * 9 / 16;
                break;
            case "9:16":
                rectW = rectW * 16 / 9;
                break;
            case "2.39:1":
                // Compound division casts back to int, so 1000 / 2.39 = 418.4 becomes 418.
                rectW /= 2.39f;
                break;
            default:
                break;
        }
        return Math.max(rectW, MIN_OBLIQUE_SIZE);
    }

    public void imageSizeClick(View v) {
        if (!Utils.clickInterval()) return;
        Utils.playAnimateButton(v);

        TextView sizeView = (TextView) v;
        if (v != sizePrevView) {
            sizeView.setSelected(true);
            // Unlike puzzleClick, this path also recolors the newly selected view through
            // Utils.setTextViewDrawableColor.
            Utils.setTextViewDrawableColor(PuzzleActivity.this, sizeView, R.color.black);

            unSelectedSizePreView();
            sizePrevView = v;
        }

        String flag = sizeView.getTag().toString();
        reCalculateFrameRect(flag);
    }

    /**
     * Deselects and forgets the previous size button; both callers set sizePrevView again right
     * after.
     */
    public void unSelectedSizePreView() {
        if (sizePrevView != null) {
            sizePrevView.setSelected(false);
            sizePrevView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 3002 that carries data is handled; the photo
        // directory is created first and only the first selected Uri is used.
        if (requestCode == 3002 && resultCode == RESULT_OK && data != null) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
            List<Uri> mSelected = data.getParcelableArrayListExtra("extra.SELECTION");
            if (mSelected != null && !mSelected.isEmpty()) {
                replacePhoto(mSelected.get(0));
            }
        }

        // Cleared on every result, whatever the request or outcome.
        Utils.lockState2 = false;
    }

    private void replacePhoto(Uri resultUri) {
        // Nothing happens when the Uri resolves to a null or empty path.
        final String realPath = PathUtils.getPathFromUri(this, resultUri);
        if (!TextUtils.isEmpty(realPath)) {
            // The replacement is decoded to fit in an OBLIQUE_WIDTH square, without Glide caching.
            Glide.with(getApplicationContext()).asBitmap().load(realPath).apply(new RequestOptions().override(OBLIQUE_WIDTH, OBLIQUE_WIDTH).centerInside()).
                    skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    puzzleView.replace(resource, realPath);

                    // bitmapPaths is updated at the selected piece's index so it stays in step
                    // with the pieces for later layout switches.
                    bitmapPaths.set(puzzleView.getHandlingPiecePosition(), realPath);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
    }

    private void setError(String message) {
        Utils.showToast(this, message);
        finish();
    }

    private void save() {
        // The name is Utils.getTime() followed by "_1.jpg", joined to PathUtils.DIRECTORY_PHOTO to
        // form the path.
        final String saveName = getSaveName();
        final String filePath = PathUtils.DIRECTORY_PHOTO + saveName;

        // savePuzzle calls back from within this call: success stores the name in the result and
        // closes the screen, failure shows a toast and stays.
        FileUtils.savePuzzle(puzzleView, filePath, 100, new Callback() {
            @Override
            public void onSuccess() {
                // Resolves to the private String overload below, not Activity.setIntent(Intent).
                PuzzleActivity.this.setIntent(saveName);
                finish();
            }

            @Override
            public void onFailed() {
                Utils.showToast(PuzzleActivity.this, getString(R.string.vivi_033));
            }
        });
    }

    /**
     * Puts the saved file name under "saveName" in the launching Intent and returns it as a
     * RESULT_OK result.
     */
    private void setIntent(String fileName) {
        Intent intent = getIntent();
        intent.putExtra("saveName", fileName);
        setResult(RESULT_OK, intent);
    }

    private void backPressedCallback() {
        // The callback is created enabled, so a back press opens the dialog instead of closing the
        // screen.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // A new dialog is built on each back press; its two listeners close it and then either
        // finish without saving or save.
        mCustomDialog = new CustomDialog(PuzzleActivity.this,
                "", getString(R.string.vivi_097),
                getString(R.string.dialog_06), getString(R.string.dialog_07),
                dismissClickListener, saveClickListener);
        mCustomDialog.show();
    }

    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
            finish();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
            save();
        }
    };

    private String getSaveName() {
        return Utils.getTime() + "_1.jpg";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When request 9105 is granted, the gallery is opened the same way the replace button
        // opens it.
        if (requestCode == 9105 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utils.openGallery(PuzzleActivity.this, 1);
        }
    }
}
