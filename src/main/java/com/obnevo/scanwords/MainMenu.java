/*
 * Draws a main menu as a grid of square tiles with one letter per tile, animates each tile's
 * transparency, and turns touches into menu actions sent to an IPressButton. The constructor
 * places item labels into a 12-column character grid, one item per odd row, and seeds per-tile
 * opacity and fade speeds. step() advances whichever phase is active (a serpentine sweep while
 * mSweepDone is false, a fade-in until mFadeInDone, then touch-proximity shading) and marks the
 * selected item's tiles, while draw() reads those matrices every frame. getSelected() repeats
 * draw()'s layout math so touched rows match drawn rows.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class MainMenu extends ScreenObject {

    private boolean isScrolling;
    private float mSavedScroll;
    /**
     * Uptime at ACTION_DOWN, used on ACTION_UP to get the press duration.
     */
    private long mSavedTime;
    private float mScrollSpeed;

    long start_time;
    float mShowSteps = 5;
    int mTHeight = 120;
    int dirX = 1;
    int dirY = 0;
    int curX = 0;
    int curY = 0;
    float mShift = mTHeight;
    /**
     * Starts at mTHeight / mShowSteps, 120 / 5 = 24.
     */
    float mSpeed = mTHeight / mShowSteps;
    char[][] mCharMatrix;
    /**
     * Tile tint code per [column][row]: 0 white, 1 blue, 2 green (selected item), 3 violet; draw()
     * picks glColor from it.
     */
    byte[][] mTileMatrix;
    /**
     * Opacity per tile as a signed byte: -128 is transparent and 127 opaque, because draw() maps
     * it to alpha (v+128)/255.
     */
    byte[][] mTileTranspMatrix;
    /**
     * Per-step fade-in increment: 5 to 14 for letter tiles, -20 for the rest, which keeps those at
     * -128 during fade-in.
     */
    byte[][] mTileTransSpeedMatrix;
    byte[][] mTileSizeMatrix;
    /**
     * Reused crop rectangle (u, v, width, height) for GL_TEXTURE_CROP_RECT_OES; draw() refills it
     * for the tiles and for every glyph.
     */
    private int[] mTextureIV = new int[4];
    private AngleVector mSavedPos = new AngleVector();
    private AngleVector mCurrentPos = new AngleVector();
    float mScroll = 0;
    float mScrollTotal = 0;
    private long mLastClick;
    private AngleVector mClickPosition = new AngleVector();
    private int mMinPos = 0;
    private int mMaxPos = 1024;

    int mtWidth = 100;
    ArrayList<MainMenuItem> mMenus = new ArrayList<MainMenuItem>();
    MainMenuItem mSelected = null;
    private int mMipLevel = 128;
    private int mMipOffset = 256;
    /**
     * Starts true, so step() skips the sweep and runs the fade-in first.
     */
    private boolean mSweepDone = true;
    private boolean mFadeInDone;
    int mColls;
    int mRows;
    Context mContext;
    AngleSurfaceView mGLSurfaceView;
    IPressButton selector;

    public MainMenu(AngleSurfaceView surfaceView, Context context, IPressButton selector) {
        mContext = context;
        mGLSurfaceView = surfaceView;
        this.selector = selector;

        mLastClick = 0;

        // Items with id -1 and empty text are blank rows; item index l puts its letters on grid
        // row l*2+1, and the third argument shifts them right by that many columns.
        mMenus.add(new MainMenuItem(-1, "", 0));
        mMenus.add(new MainMenuItem( 0, "ПРОДОЛЖИТЬ", 0));
        mMenus.add(new MainMenuItem( 3, "СКАНВОРДЫ", 0));
        mMenus.add(new MainMenuItem( 1, "НАСТРОЙКИ", 0));
        mMenus.add(new MainMenuItem(-1, "", 0));
        mMenus.add(new MainMenuItem( 2, "ВЫХОД", 2));
        mMenus.add(new MainMenuItem(-1, "", 0));

        // Twelve columns fit the longest label (10 letters from column 1); 7 items give 15 rows,
        // so labels sit on odd rows with blank rows between.
        mColls = 12;
        mRows = mMenus.size()*2+1;

        mTileMatrix = new byte[mColls][mRows];
        mTileTranspMatrix = new byte[mColls][mRows];
        mTileTransSpeedMatrix = new byte[mColls][mRows];
        mCharMatrix = new char[mColls][mRows];

        for (int i=0; i<mColls; i++)
            for (int j=0; j<mRows; j++) {
                mTileMatrix[i][j] = 0;
            }
        for (int l=0; l<mMenus.size(); l++) {
            MainMenuItem item = mMenus.get(l);
            for (int k=0; k<item.cchars.length; k++) {
                // Column 1+shift+k leaves a one-tile left border; the last labelled item uses
                // shift 2 and starts at column 3.
                mCharMatrix[1+item.shift+k][l*2+1] =
                        item.cchars[k];
            }
        }
        // Every tile starts fully transparent; letter tiles get a random speed so they appear at
        // staggered times.
        for (int i=0; i<mColls; i++)
            for (int j=0; j<mRows; j++) {
                mTileTranspMatrix[i][j] = -128;
                if (mCharMatrix[i][j] > 0 || mTileMatrix[i][j] == 1) {
                    mTileTransSpeedMatrix[i][j] =(byte) (5+10*Math.random());
                }
                else
                    mTileTransSpeedMatrix[i][j] = -20;
            }

    }

    class MainMenuItem {
        String text; char[] cchars; int id; int shift;
        MainMenuItem(int actionid, String menutext, int shift) {
            id = actionid;
            text = menutext;
            this.shift = shift;
            cchars = text.toCharArray();
        }
    }

    /**
     * Always consumes the event. ACTION_DOWN records start position, time and scroll; DOWN and
     * MOVE update mSelected so the highlight follows the finger; ACTION_UP calls itemPressed with
     * the id of the row under the finger, including -1 for blank rows, then clears the highlight.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        this.mCurrentPos.set(e.getX(), e.getY());
        switch (e.getAction()) {
            case (MotionEvent.ACTION_DOWN) :
                isScrolling = true;
                mSavedPos.set(e.getX(), e.getY());
                mSavedScroll = mScrollTotal;
                mSavedTime = SystemClock.uptimeMillis();
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
                mSelected = getSelected(e.getY());
                mSweepDone = true;
                break;
            case (MotionEvent.ACTION_MOVE) :
                mSelected = getSelected(e.getY());
                break;
            case (MotionEvent.ACTION_UP) :
                isScrolling = false;
                int clicktime = (int) (SystemClock.uptimeMillis() - mSavedTime);
                // Horizontal drag speed: pixels moved over press time in ms, times 20; a 100-pixel
                // drag over 200 ms gives 10.
                mScrollSpeed = (e.getX()-mSavedPos.mX)/clicktime*20;
                MainMenuItem selected = getSelected(e.getY());
                if (selected != null) {
                    selector.itemPressed(selected.id, null);
                }
                mSelected = null;
                break;
            case (MotionEvent.ACTION_CANCEL) :
                break;
            case (MotionEvent.ACTION_OUTSIDE) :
                break;
        }
        // Updated for every action type, not only clicks.
        mLastClick = new Date().getTime();
        return true;
    }

    /**
     * Maps a touch Y to an item index by scaling with item count over grid height. Example at
     * 1000x1600: m 950, mh 79, th 1185, so yPos = posY - 50; posY 400 gives 350/1185*7 = 2.07,
     * truncated to 2, minus 1, item 1. Indices outside the list return null.
     */
    private MainMenuItem getSelected(float posY) {
        int m = (int)(AngleSurfaceView.roWidth*0.95f); // menu width
        int mh = m / mColls;
        int th = mh*mRows;

        float yPos = posY - (AngleSurfaceView.roHeight - (th/2) - AngleSurfaceView.roHeight/2 - mh) + mh;
        yPos = yPos / th * mMenus.size();

        int selectedItem = (int) yPos - 1;

        MainMenuItem selected = null;
        if (selectedItem >=0 && selectedItem < mMenus.size())
            selected = mMenus.get(selectedItem);
        return selected;
    }

    /**
     * Draws two passes, tiles and then letters on top, each from its own texture; a pass whose
     * texture has no GL id yet uploads it with linkToGL and sets doDraw to ask for another frame.
     */
    @Override
    public void draw(GL10 g) {

        float margin = 0.95f;
        int m = (int)(AngleSurfaceView.roWidth*margin); // menu width

        int mh = m / mColls;
        int th = mh*mRows;

        if (Game.mTileTex.mHWTextureID > -1) { // draw tiles
            g.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
            g.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            g.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            g.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            // Crop {256,128,128,-128} into the tile texture; the negative height flips it
            // vertically. It is set every frame because the glyph pass overwrites mTextureIV.
            mTextureIV[0] = mMipOffset;
            mTextureIV[1] = mMipLevel;
            mTextureIV[2] = mMipLevel;
            mTextureIV[3] = -mMipLevel;
            ((GL11)g).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

            for (int i=0; i<mRows; i++) {

                // glDrawTexfOES uses window coordinates with Y up, so row 0 is highest: with
                // roHeight 1600, mh 79 and th 1185, row 0 is at 1313 and row 14 at 207.
                int ry = AngleSurfaceView.roHeight - (i * mh) + (th / 2) - AngleSurfaceView.roHeight / 2 - mh;

                for (int p=0; p<mColls; p++) {
                    // Left edge of the grid is (roWidth - m)/2, centring it horizontally.
                    int rx = p*mh+AngleSurfaceView.roWidth/2-m/2;

                    float alpha = (mTileTranspMatrix[p][i]+128)/255.0f;

                    switch (mTileMatrix[p][i]) {
                        case 0:
                            g.glColor4f(1.0f, 1.0f, 1.0f, alpha);
                            break;
                        case 1:
                            g.glColor4f(0.3f, 0.7f, 1.0f, alpha);
                            break;
                        case 2:
                            g.glColor4f(0.6f, 1.0f, 0.6f, alpha);
                            break;
                        case 3:
                            g.glColor4f(0.8f, 0.5f, 1.0f, alpha);
                            break;
                    }
                    ((GL11Ext) g).glDrawTexfOES(rx, ry, 0, mh, mh);
                }
            }
        } else {
            Game.mTileTex.linkToGL(g);
            doDraw = true;
        }

        if (Game.crossFont.mTexture.mHWTextureID > -1) { // draw chars
            g.glBindTexture(GL10.GL_TEXTURE_2D, Game.crossFont.mTexture.mHWTextureID);
            g.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            g.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            for (int i=0; i<mRows; i++) {

                // Tile row position plus (mh - 0.6*mh)/2 centres a glyph 60% of the tile height
                // vertically.
                int ry = (int) (AngleSurfaceView.roHeight - (i * mh) + (th/2) - AngleSurfaceView.roHeight/2 + mh/2 - mh*0.6f/2 - mh);

                for (int p=0; p<mColls; p++) {
                    // Letters take their tile's alpha, so they fade together with it.
                    g.glColor4f(0.0f, 0.06f, 0.3f, (mTileTranspMatrix[p][i]+128)/255.0f);

                    if (mCharMatrix[p][i] != 0) {

                        // Keeps the glyph's aspect ratio at 60% of the tile height; rx then
                        // centres it in its column.
                        float w = (float) (mh*Game.crossFont.charWidth(mCharMatrix[p][i])) / Game.crossFont.mHeight * 0.6f;
                        int rx = (int) (p * mh + (mh / 2 - w / 2) + (AngleSurfaceView.roWidth / 2 - m / 2));

                        // Writes this glyph's crop into mTextureIV before it is applied.
                        Game.crossFont.charTextureInt(mCharMatrix[p][i], mTextureIV);
                        ((GL11)g).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
                        ((GL11Ext) g).glDrawTexfOES(rx, ry, 0, w, mh*0.6f);

                    }
                }
            }
        } else {
            Game.crossFont.mTexture.linkToGL(g);
            doDraw = true;
        }

        super.draw(g);
    }

    @Override
    public void step(float dt) {
        // Sweep: every opacity is scaled by 0.9 toward transparent (127 becomes 101), then a
        // cursor walks the grid serpentine-style, reversing and moving down a row at each side
        // edge, and makes its tile opaque; passing the last row ends the sweep.
        if (!mSweepDone) {

            for (int p=0; p<mColls; p++) {
                for (int i=0; i<mRows; i++) {
                    mTileTranspMatrix[p][i] = (byte) (0.9f *(mTileTranspMatrix[p][i]+128) - 128);
                }
            }

            curX += dirX;
            if (curX >= mColls) { curX = mColls-1; dirX = -dirX; curY++;
            if (curY >= mRows) { mSweepDone = true; curY=0; }
            } else if (curX < 0) { curX = 0; dirX = -dirX; curY++;
            if (curY >= mRows) { mSweepDone = true; curY=0; }
            }
            mTileTranspMatrix[curX][curY] = 127;
        }
        else if (!mFadeInDone) { // fade-in
            // Adds each speed only while the result stays strictly between -128 and 127, so letter
            // tiles stop at their last in-range value and -20 tiles stay at -128; the phase ends
            // on the first step where nothing changed.
            mFadeInDone = true;
            for (int p=0; p<mColls; p++) {
                for (int i=0; i<mRows; i++) {
                    int tr = mTileTranspMatrix[p][i]+mTileTransSpeedMatrix[p][i];
                    if (tr < 127 && tr > -128) {
                        mTileTranspMatrix[p][i] = (byte)tr;
                        mFadeInDone = false;
                    }
                }
            }
        }
        else { // draw mouse related transparency
            // Each blank tile's opacity falls linearly with the distance from the last touch to
            // the tile's corner: 127 at 0 pixels, -128 at 255 or more. Letter and tinted tiles
            // keep their value.
            int m = (int)(AngleSurfaceView.roWidth*0.95f); // menu width
            int mh = m / mColls;
            int th = mh*mRows;
            for (int p=0; p<mColls; p++) {
                int posX = p*mh+AngleSurfaceView.roWidth/2-m/2;
                for (int i=0; i<mRows; i++) {
                    int posY = i*mh+AngleSurfaceView.roHeight/2-th/2;
                    float trans = mCurrentPos.distance(posX,posY);
                    if (trans > 255) trans = 255;
                    if (mCharMatrix[p][i] == 0 && mTileMatrix[p][i] == 0)
                        mTileTranspMatrix[p][i] = (byte) (255 - trans - 128);
                }

            }
        }

        // highlight selected menu item:
        for (int l=0; l<mMenus.size(); l++) {
            // Runs in every phase: letter tiles of mSelected get code 2 and all others go back to
            // 0, so the highlight tracks selection changes.
            MainMenuItem item = mMenus.get(l);
            for (int k=0; k<item.cchars.length; k++) {
                mTileMatrix[1+item.shift+k][l*2+1] = (byte) (item==mSelected?2:0);
            }
        }
        // Item count times mtWidth, minus the surface width and 60; 7 items at width 480 give 700
        // - 480 - 60 = 160.
        mMaxPos = mtWidth*mMenus.size()-mGLSurfaceView.getWidth()-60;
        // Requests a redraw on every step so animations keep running.
        doDraw = true;
        super.step(dt);
    }

    @Override
    public void added() {
        start_time = SystemClock.uptimeMillis();
    }
}
