/*
 * Results panel drawn over the game: a dimmed backdrop, five stars filled in proportion to the
 * grid's rate, and label/value lines for points, place, time, total points and overall position.
 * The constructor builds the text objects and two buttons and stores the target numbers; step()
 * moves each displayed value toward its target and rewrites the text, and draw() lays everything
 * out from sizes set by calcSizes(). calcSizes() must run, through added() or surfaceChanged(),
 * before anything shows, since draw() returns while width is 0. Any itemPressed call detaches the
 * dialog.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows points, place and time gained for a scanword, and the overall rating
 */

public class RankDialog extends ScreenObject implements IPressButton {

    private SButton sForward;
    private SButton sOk;
    private ScanWordGrid mGrid;

    /**
     * Each pair holds a target value and its _c counterpart that is displayed and that step()
     * raises toward the target.
     */
    int points, points_c;
    int rating, rating_c;
    int time, time_c;
    int total_rank, total_rank_c;
    int total_points, total_points_c;
    /**
     * Unscaled pixel sizes; calcSizes() multiplies them by rScale.
     */
    int tw = 600; //dialog width
    int th = 440; //dialog height
    int percent = 50;

    AngleString aTitle;
    AngleString aPointsLbl;
    AngleString aRankLbl;
    AngleString aTimeLbl;
    AngleString aTitleGeneral;
    AngleString aTotalPointsLbl;
    AngleString aTotalRatingLbl;

    AngleString aPoints;
    AngleString aRank;
    AngleString aTime;
    AngleString aTotalPoints;
    AngleString aTotalRating;

    /**
     * Displayed rate, climbing to mGrid.rate; draw() reads it as a fraction where 1 fills all five
     * stars.
     */
    private float rate_c; // current rating

    /**
     * Crop rectangles into the tile texture as {u, v, width, -height}. star_on_cut starts equal to
     * star_on, but draw() narrows its width for the partial star, so it stays a separate array.
     */
    int[] star_on = {377,394,80,-80};
    int[] star_on_cut = {377,394,80,-80};
    int[] star_off = {377,474,80,-80};

    /**
     * Small tile-texture region stretched over the screen for the dim backdrop.
     */
    int[] bg = {128,288,32,-32};

    public RankDialog(AngleSurfaceView surfaceView, Context context, ScanWordGrid grid, int points, int rating, int time, int total_points, int total_place) {
        mGrid = grid;
        // Title shows the grid's name; labels below are grey and values start at "0" until step()
        // fills them.
        aTitle = new AngleString(Game.headerFont30, grid.mName, 0, 0, 0);
        aTitle.setScale(1f);

        aPointsLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_gained), 0, 0, 0);
        aPointsLbl.color(0.8f,0.8f,0.8f,1.0f);
        aPoints = new AngleString(Game.headerFont30, "0", 0, 0, 0);
        aPoints.setScale(1f);


        aRankLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_place), 0, 0, 0);
        aRankLbl.color(0.8f,0.8f,0.8f,1.0f);
        aRankLbl.setScale(1f);
        aRank = new AngleString(Game.headerFont30, "0", 0, 0, 0);
        aRank.setScale(1f);

        aTimeLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_time), 0, 0, 0);
        aTimeLbl.color(0.8f,0.8f,0.8f,1.0f);
        aTimeLbl.setScale(1f);
        aTime = new AngleString(Game.headerFont30, "0", 0, 0, 0);
        aTime.setScale(1f);

        aTitleGeneral = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_rating), 0, 0, 0);
        aTitleGeneral.setScale(1f);

        aTotalPointsLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_score_total), 0, 0, 0);
        aTotalPointsLbl.color(0.8f,0.8f,0.8f,1.0f);
        aTotalPointsLbl.setScale(1f);
        aTotalPoints = new AngleString(Game.headerFont30, "0", 0, 0, 0);
        aTotalPoints.color(0.2f, 1f, 0.2f, 1f);
        aTotalPoints.setScale(1f);

        aTotalRatingLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_position), 0, 0, 0);
        aTotalRatingLbl.color(0.8f,0.8f,0.8f,1.0f);
        aTotalRatingLbl.setScale(1f);
        aTotalRating = new AngleString(Game.headerFont30, "0", 0, 0, 0);
        aTotalRating.color(1.0f, 0.7f, 0.0f, 1f);
        aTotalRating.setScale(1f);

        // Both buttons get this dialog as their IPressButton listener.
        sForward = new SButton(surfaceView, context, "", 10, 0, this);
        sOk = new SButton(surfaceView, context, "", 0, 1, this);
        addObject(sForward);
        addObject(sOk);

        this.points = points;
        this.rating = rating;
        this.time = time;
        this.total_points = total_points;
        this.total_rank = total_place;

    }

    @Override
    public void surfaceChanged() {
        calcSizes();
        super.surfaceChanged();
    }

    @Override
    public void added() {
        setVisible(true);
        calcSizes();
        super.added();
    }

    /**
     * Scales the dialog and its text by rScale and centres it horizontally; in portrait it sits
     * 200*rScale from the top, in landscape it is centred vertically.
     */
    public void calcSizes() {

        width = tw*AngleSurfaceView.rScale;
        height = th*AngleSurfaceView.rScale;
        x = AngleSurfaceView.roWidth/2f - width/2f;
        if (AngleSurfaceView.roWidth < AngleSurfaceView.roHeight) y = 200*AngleSurfaceView.rScale; else y = AngleSurfaceView.roHeight/2f - height/2f;
        sOk.mBaseScale = AngleSurfaceView.rScale;
        sForward.mBaseScale = AngleSurfaceView.rScale;

        sOk.x = AngleSurfaceView.roWidth /2f-sOk.getWidth()/2f;
        // The OK button's centre lies on the dialog's bottom edge.
        sOk.y = y + height - sOk.getHeight()/2f;
        // Forward button sits 20*rScale from the right screen edge at the same height as OK.
        sForward.x = AngleSurfaceView.roWidth - sForward.getWidth() - 20* AngleSurfaceView.rScale;
        sForward.y = y + height - sForward.getHeight()/2f;

        aTitle.mScale = AngleSurfaceView.rScale;
        aPointsLbl.mScale = AngleSurfaceView.rScale;
        aPoints.mScale = AngleSurfaceView.rScale;
        aRankLbl.mScale = AngleSurfaceView.rScale;
        aRank.mScale = AngleSurfaceView.rScale;
        aTimeLbl.mScale = AngleSurfaceView.rScale;
        aTime.mScale = AngleSurfaceView.rScale;
        aTitleGeneral.mScale = AngleSurfaceView.rScale;
        aTotalPointsLbl.mScale = AngleSurfaceView.rScale;
        aTotalPoints.mScale = AngleSurfaceView.rScale;
        aTotalRatingLbl.mScale = AngleSurfaceView.rScale;
        aTotalRating.mScale = AngleSurfaceView.rScale;

    }

    @Override
    public void draw(GL10 g) {
        if (!isVisible()) return;
        // Width stays 0 until calcSizes() has run.
        if (width == 0) return;

        float rs = AngleSurfaceView.rScale; // real scale

        G.bindTexture(Game.mTileTex, g, GL10.GL_NEAREST);
        // dim the screen
        g.glColor4f(0f,0f,0f,0.5f);
        G.draw(g,bg,0,0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
        // A second dark layer over the dialog band makes it darker than the rest of the screen.
        G.draw(g,bg,0,y,AngleSurfaceView.roWidth, height);
        g.glColor4f(1f,1f,1f,1.0f);

        // 20 points per star: a rate of 0.5 gives 50, two full stars and 10 left, so the partial
        // star is cropped to (int)(80*10/20) = 40 texels and drawn over the third empty star.
        int whole = (int)(rate_c*100);

        int fullStars = whole/20; // full stars, 20 points each
        int partial = whole % 20;
        for (int i=0; i<fullStars; i++) {
            float posX = x + 50* AngleSurfaceView.rScale + (i*100* AngleSurfaceView.rScale);
            float posY = y + star_on[3]/2f*rs;
            G.draw(g, star_on, posX, posY, star_on[2]*rs, -star_on[3]*rs);
        }

        // draw empty stars:
        for (int i=fullStars; i<5; i++) {
            float posX = x + 50* AngleSurfaceView.rScale + (i*100* AngleSurfaceView.rScale);
            float posY = y + star_off[3]/2f*rs;
            G.draw(g, star_off, posX, posY, star_off[2]*rs, -star_off[3]*rs);
        }

        // draw partial star
        if (partial != 0) {
            float posX = x + 50* AngleSurfaceView.rScale + (fullStars*100* AngleSurfaceView.rScale);
            float posY = y + star_off[3]/2f*rs;
            star_on_cut[2] = (int) (star_on[2]*((float)partial /20));
            G.draw(g, star_on_cut, posX, posY, star_on_cut[2]*rs, -star_on_cut[3]*rs);
        }

        G.drawString(g, aTitle, x + width / 2 - aTitle.getWidth() / 2, y + 100*rs);

        G.drawString(g, aPointsLbl, x + 90*rs, y + 135*rs);
        G.drawString(g, aPoints, x + width - 90*rs - aPoints.getWidth(), y + 135*rs);

        G.drawString(g, aRankLbl, x + 90*rs, y + 170*rs);
        G.drawString(g, aRank, x + width - 90*rs - aRank.getWidth(), y + 170*rs);

        G.drawString(g, aTimeLbl, x + 90*rs, y + 205*rs);
        G.drawString(g, aTime, x + width - 90*rs - aTime.getWidth(), y + 205*rs);

        G.drawString(g, aTitleGeneral, x + width / 2 - aTitleGeneral.getWidth() / 2, y + 275*rs);

        G.drawString(g, aTotalPointsLbl, x + 90*rs, y + 310*rs);
        G.drawString(g, aTotalPoints, x + width - 90*rs - aTotalPoints.getWidth(), y + 310*rs);

        G.drawString(g, aTotalRatingLbl, x + 90*rs, y + 345*rs);
        G.drawString(g, aTotalRating, x + width - 90*rs - aTotalRating.getWidth(), y + 345*rs);

        // Cleared after drawing; step() sets it again.
        doDraw = false;
        super.draw(g);
    }

    @Override
    public void itemPressed(int id, ScanWordGrid grid) {
        switch (id) {
            case 0:
                Game.mScanUI.setAction(JustScanwords.GameAction.GoNextScanword);
                break;
        }
        if (getParent() != null) getParent().removeObject(this);
    }

    @Override
    public void onDie() {
        setVisible(false);
        super.onDie();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When hidden the touch is not consumed; otherwise it goes to the base class and is
        // reported as handled.
        if (!isVisible()) return false;
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void step(float dt) {

        // A counter climbs by a tenth of its target per step when the target exceeds 10: a target
        // of 200 shows 20, 40 and so on up to 200 over ten steps. A target of 10 or less, or a
        // reached counter, snaps straight to the target.
        if (points_c < points && points > 10) points_c += points / 10; else points_c = points;
        aPoints.set(""+points_c);

        if (rating_c < rating && rating > 10) rating_c += rating / 10; else rating_c = rating;
        aRank.set(""+rating_c);

        if (time_c < time && time > 10) time_c += time / 10; else time_c = time;
        // Time is shown through DBUtil.getTimeString instead of as a plain number.
        aTime.set(DBUtil.getTimeString(time_c));

        if (total_points_c < total_points && total_points > 10) total_points_c += total_points / 10; else total_points_c = total_points;
        aTotalPoints.set(""+total_points_c);

        if (total_rank_c < total_rank && total_rank > 10) total_rank_c += total_rank / 10; else total_rank_c = total_rank;
        aTotalRating.set(""+total_rank_c);

        // Rate climbs by a tenth of its target per step; once it is reached, or the target is 0 or
        // less, it snaps to mGrid.rate.
        if (rate_c < mGrid.rate) rate_c += mGrid.rate / 10f; else rate_c = mGrid.rate;

        // Keeps redrawing so the counters animate.
        doDraw = true;
        super.step(dt);
    }

}
