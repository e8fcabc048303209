/*
 * Builds and draws a modal leaderboard panel from comma-separated records, each read as name,
 * place, previous place, score at index 3 and resolved count at index 5. The constructor turns the
 * records into four parallel column arrays and a rank-change array, and highlights the current
 * user's row in green. calcSizes must run, from added or surfaceChanged, before draw shows
 * anything, because draw returns early while width is zero. Pressing the OK button removes the
 * dialog from its SplashScreen parent and shows that parent's rate button again.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

public class StatDialog extends ScreenObject implements IPressButton{
	/**
	 * Texture rectangles for G.draw are stored as left, top, width, then height negated; draw
	 * passes the third entry and the negated fourth as the on-screen size.
	 */
	int[] step_up = {706, 24, 24, -24};
	int[] step_dw = {706, 49, 24, -24};
	int[] bcircle = {642, 64, 64, -64};
	int[] bStar = {512, 128, 128, -128};
	int[] bg = {115, 215, 1, -1};
	/**
	 * Panel width in unscaled units; the height instead grows with the row count in calcSizes.
	 */
	int tw = 520;
	int th = 440;
	/**
	 * The column-header row always takes the last slot of each column array, yet draw places it
	 * above all other rows.
	 */
	int headIdx = 0;
	AngleString aTitle, aPlace;
	AngleString[] aResNum, aResName, aResPoints, aResDone;
	/**
	 * Per row, 1 when the place improved (previous place numerically greater), -1 when it
	 * worsened, and 0 when unchanged or for the separator and header rows.
	 */
	byte[] rankUp;
	private SButton sOk;
	
	public StatDialog(AngleSurfaceView surfaceView, Context context, String result, String[] results){
		String userName = Game.mDB.getParameter("username");
		aTitle = new AngleString(Game.headerFont30, Game.r.getString(R.string.rating_player_stats), 0,0,0);
		aPlace = new AngleString(Game.headerFont30, "", 0,0,0,.1f, .9f, 0f, 1f);
		// the player's own row is appended separately when it is not among the listed results
		boolean noSelf = result != null && result.length() > 0;
		for (int i=0;i<results.length;i++){
			String[] res = results[i].split(",");
			if (res[0].equalsIgnoreCase(userName))noSelf = false;
		}
		// With noSelf there are three extra slots, for a "---" separator, the user's own row and
		// the header; otherwise there is one, for the header. Example: 10 results without the user
		// give 13 rows.
		aResNum = new AngleString[noSelf?results.length+3:results.length+1];
		aResName = new AngleString[aResNum.length];
		aResPoints = new AngleString[aResNum.length];
		aResDone = new AngleString[aResNum.length];
		rankUp = new byte[aResNum.length];
		for (int i=0;i<results.length;i++){
			String[] res = results[i].split(",");
			int place = Integer.parseInt(res[1]);
			int prevPlace = Integer.parseInt(res[2]);
			// Example: place 5 with previous place 7 gives 1, an up arrow.
			if (prevPlace < place)rankUp[i] = -1;
			else if (prevPlace > place)rankUp[i] = 1;
			String name = res[0];
			// An empty name is replaced by the no-name text, and the user-name comparison below
			// then uses that text.
			if (name.length()==0)name = Game.r.getString(R.string.no_name);
			if (name.equalsIgnoreCase(userName)){
				aResNum[i] = new AngleString(Game.headerFont30, res[1], 0,0,0,.1f, .9f, 0f, 1f);
				aResName[i] = new AngleString(Game.headerFont30, name, 0,0,0,.1f, .9f, 0f, 1f);
				aResPoints[i] = new AngleString(Game.headerFont30, res[3], 0,0,0,.1f, .9f, 0f, 1f);
				aResDone[i] = new AngleString(Game.headerFont30, res[5], 0,0,0,.1f, .9f, 0f, 1f);
				aPlace.set(res[1]);
			} else {
				aResNum[i] = new AngleString(Game.headerFont30, res[1], 0,0,0);
				aResName[i] = new AngleString(Game.headerFont30, name, 0,0,0);
				aResPoints[i] = new AngleString(Game.headerFont30, res[3], 0,0,0);
				aResDone[i] = new AngleString(Game.headerFont30, res[5], 0,0,0);
			}
			// The test uses the raw field, so only names that were empty in the record are greyed.
			if (res[0].length()==0){
				aResName[i].color(.7f, .7f, .7f, 1f);			
			}
		}
		headIdx = aResNum.length - 1;
		if (noSelf){
			// The slot just before the user's own row gets dashes in every column.
			aResNum[headIdx - 2] = new AngleString(Game.headerFont30, "---", 0,0,0);
			aResName[headIdx - 2] = new AngleString(Game.headerFont30, "---", 0,0,0);
			aResPoints[headIdx - 2] = new AngleString(Game.headerFont30, "---", 0,0,0);
			aResDone[headIdx - 2] = new AngleString(Game.headerFont30, "---", 0,0,0);
			int i = headIdx - 1;
			// The own result uses the same field layout as the listed records, and its place
			// overrides aPlace.
			String[] res = result.split(",");					
			aResNum[i] = new AngleString(Game.headerFont30, res[1], 0,0,0,.1f, .9f, 0f, 1f);
			aResName[i] = new AngleString(Game.headerFont30, userName, 0,0,0,.1f, .9f, 0f, 1f);
			aResPoints[i] = new AngleString(Game.headerFont30, res[3], 0,0,0,.1f, .9f, 0f, 1f);
			aResDone[i] = new AngleString(Game.headerFont30, res[5], 0,0,0,.1f, .9f, 0f, 1f);
			int place = Integer.parseInt(res[1]);
			int prevPlace = Integer.parseInt(res[2]);
			if (prevPlace < place)rankUp[i] = -1;
			else if (prevPlace > place)rankUp[i] = 1;
			aPlace.set(res[1]);
		}
		aResNum[headIdx] = new AngleString(Game.headerFont30, "#", 0,0,0,.51f, .9f, 1f, 1f);
		aResName[headIdx] = new AngleString(Game.headerFont30, Game.r.getString(R.string.name), 0,0,0,.51f, .9f, 1f, 1f);
		aResPoints[headIdx] = new AngleString(Game.headerFont30, Game.r.getString(R.string.score), 0,0,0,.51f, .9f, 1f, 1f);
		aResDone[headIdx] = new AngleString(Game.headerFont30, Game.r.getString(R.string.resolved), 0,0,0,.51f, .9f, 1f, 1f);
		// The OK button receives this dialog as its IPressButton argument; itemPressed is where
		// the dialog closes.
		sOk = new SButton(surfaceView, context, "", 0, 1, this);
		addObject(sOk);
	}
	@Override
	public void added(){
		setVisible(true);
		// Sizes depend on the current rScale, which is why they are computed here rather than in
		// the constructor.
		calcSizes();
		super.added();
	}
	public void calcSizes(){
		width = tw * AngleSurfaceView.rScale;
		// Example: 13 rows give 100 + 585 = 685 units, times rScale, and the panel is then centred
		// on screen.
		height = 100 * AngleSurfaceView.rScale + 45 * aResNum.length * AngleSurfaceView.rScale;
		x = AngleSurfaceView.roWidth / 2f - width / 2;
		y = AngleSurfaceView.roHeight / 2f - height / 2;
		sOk.mBaseScale = AngleSurfaceView.rScale;
		sOk.x = AngleSurfaceView.roWidth / 2f - sOk.getWidth() / 2;
		// The OK button's centre sits on the panel's bottom edge.
		sOk.y = y + height - sOk.getHeight() / 2;
		aTitle.mScale = AngleSurfaceView.rScale;
		aPlace.mScale = AngleSurfaceView.rScale;
		
		for (int i=0;i<aResNum.length;i++){
			aResNum[i].mScale = AngleSurfaceView.rScale;
			aResName[i].mScale = AngleSurfaceView.rScale;
			aResPoints[i].mScale = AngleSurfaceView.rScale;
			aResDone[i].mScale = AngleSurfaceView.rScale;
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent e){
		if (!isVisible())return false;
		super.onTouchEvent(e);
		// While visible, every touch is reported as handled after super has passed it on.
		return true;
	}
	@Override
	public void step(float dt){ 
		super.step(dt);
	}
	@Override
	public void draw(GL10 gl) {
		if (!isVisible() || width == 0)return;
		float rs = AngleSurfaceView.rScale;
		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
		
		// One 1x1 texel is stretched twice at half-transparent black, once over the whole screen
		// and once more over the panel, which darkens the panel further; then two white rules are
		// drawn under the header.
		gl.glColor4f(0f, 0f, 0f, 0.5f);
		G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		G.draw(gl, bg, x, y, width, height);
		gl.glColor4f(1f, 1f, 1f, 1f);
		G.draw(gl, bg, x + 20 * rs, y + 105 * rs, width - 40 * rs, 1f );
		G.draw(gl, bg, x + 18 * rs, y + 107 * rs, width - 36 * rs, 1f );
		
		// The star and circle badges use a premultiplied-alpha blend, and the usual blend is
		// restored for the text.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, bStar, x - 30 * rs, y - 50 * rs, bStar[2] * rs, -bStar[3] * rs );
		G.draw(gl, bcircle, x + 3 * rs, y - 13 * rs, bcircle[2] * rs, -bcircle[3] * rs );
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		for (int i=0;i<rankUp.length;i++){
			// A place string longer than three characters moves the arrow and the name 20 units
			// right, matching the text offsets used below.
			int xd = 75;
			if (aResNum[i].mString.length() <= 3){
				xd = 55;
			}
			if (rankUp[i] == -1){
				// The arrow for row i sits at 127 + 40·i units, 23 units above that row's text at
				// 150 + 40·i.
				G.draw(gl, step_dw, x + xd * rs, y + 127 * rs + i * 40 * rs, step_dw[2] * rs, -step_dw[3] * rs );
			} else if (rankUp[i] == 1){
				G.draw(gl, step_up, x + xd * rs, y + 127 * rs + i * 40 * rs, step_up[2] * rs, -step_up[3] * rs );
			}
		}
		
		G.drawString(gl, aTitle, x + width/2 - aTitle.getWidth() / 2, y + 50 * rs);
		G.drawString(gl, aPlace, x + 36 * rs - aPlace.getWidth() / 2, y + 25 * rs);
		for (int i=0;i<aResNum.length;i++){
			if (i == headIdx){
				// Header texts sit at 100 units, above the rules at 105 and 107; number, points
				// and resolved are right-aligned at 50, 400 and 490, and the name is left-aligned
				// at 85.
				G.drawString(gl, aResNum[i], x + 50 * rs - aResNum[i].getWidth(), y + 100 * rs);
				G.drawString(gl, aResName[i], x + 85 * rs, y + 100 * rs);
				G.drawString(gl, aResPoints[i], x + (400) * rs - aResPoints[i].getWidth(), y + 100 * rs);
				G.drawString(gl, aResDone[i], x + (490) * rs - aResDone[i].getWidth(), y + 100 * rs);
			} else {
				if (aResNum[i].mString.length() > 3){
					G.drawString(gl, aResNum[i], x + 70 * rs - aResNum[i].getWidth(), y + 150 * rs + i * 40 * rs);
					G.drawString(gl, aResName[i], x + 105 * rs, y + 150 * rs + i * 40 * rs);
				} else {
					G.drawString(gl, aResNum[i], x + 50 * rs - aResNum[i].getWidth(), y + 150 * rs + i * 40 * rs);
					G.drawString(gl, aResName[i], x + 85 * rs, y + 150 * rs + i * 40 * rs);
				}
				G.drawString(gl, aResPoints[i], x + (400) * rs - aResPoints[i].getWidth(), y + 150 * rs + i * 40 * rs);
				G.drawString(gl, aResDone[i], x + (490) * rs - aResDone[i].getWidth(), y + 150 * rs + i * 40 * rs);				
			}
		}
		
		doDraw = false;
		super.draw(gl);
	}
	@Override
	public float getWidth() {
		return AngleSurfaceView.roWidth;
	}

	@Override
	public float getHeight() {
		return AngleSurfaceView.roHeight;
	}

	@Override
	public void itemPressed(int id, ScanWordGrid grid) {
		// Closing needs a parent, and the cast requires that parent to be a SplashScreen.
		if (getParent() != null){
			getParent().removeObject(this);
			((SplashScreen)getParent()).btnRate.setVisible(true);
		}
	}
	@Override
	public void onDie(){		
		setVisible(false);
		super.onDie();
	}
	@Override
	public void surfaceChanged() {
		calcSizes();
		super.surfaceChanged();
	}
}
