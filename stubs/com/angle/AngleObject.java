// Stand-in for the com.angle engine (renders nothing): a node of the scene tree.
package com.angle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A node with children. Children are kept in a copy-on-write array, so callers may iterate
 * mChilds while objects are added or removed. removeObject only marks the child (mDie); the
 * removal takes effect in commit(), which step() runs after stepping the children.
 */
public class AngleObject {
	public volatile AngleObject[] mChilds = new AngleObject[0];
	public AngleObject mParent;
	public AngleObject modal;
	public boolean doDraw = true;
	public boolean mDie;

	public AngleObject() {
	}

	public AngleObject getParent() {
		return mParent;
	}

	public AngleObject addObject(AngleObject obj) {
		if (obj == null)
			return null;
		synchronized (this) {
			if (obj.mParent == this && !obj.mDie && indexOf(obj) >= 0)
				return obj;
		}
		AngleObject old = obj.mParent;
		if (old != null)
			old.detach(obj);
		synchronized (this) {
			AngleObject[] a = mChilds;
			AngleObject[] n = new AngleObject[a.length + 1];
			System.arraycopy(a, 0, n, 0, a.length);
			n[a.length] = obj;
			mChilds = n;
			obj.mParent = this;
			obj.mDie = false;
		}
		doDraw = true;
		obj.added();
		return obj;
	}

	public void removeObject(AngleObject obj) {
		if (obj == null || obj.mParent != this)
			return;
		synchronized (this) {
			if (indexOf(obj) >= 0)
				obj.mDie = true;
		}
		doDraw = true;
	}

	/** Applies the pending removals: drops each dying child, calls its onDie, then clears its parent. */
	public void commit() {
		ArrayList<AngleObject> dying = new ArrayList<AngleObject>();
		synchronized (this) {
			ArrayList<AngleObject> keep = new ArrayList<AngleObject>();
			for (AngleObject o : mChilds) {
				if (o.mDie && o.mParent == this)
					dying.add(o);
				else
					keep.add(o);
			}
			if (dying.isEmpty())
				return;
			mChilds = keep.toArray(new AngleObject[0]);
		}
		for (AngleObject o : dying)
			finishRemoval(o);
		doDraw = true;
	}

	/** Removes obj from this object at once (used before it is added somewhere again). */
	private void detach(AngleObject obj) {
		boolean wasChild;
		synchronized (this) {
			int i = indexOf(obj);
			wasChild = i >= 0;
			if (wasChild) {
				AngleObject[] a = mChilds;
				AngleObject[] n = new AngleObject[a.length - 1];
				System.arraycopy(a, 0, n, 0, i);
				System.arraycopy(a, i + 1, n, i, a.length - i - 1);
				mChilds = n;
			}
		}
		if (wasChild)
			finishRemoval(obj);
		else if (obj.mParent == this)
			obj.mParent = null;
	}

	private void finishRemoval(AngleObject o) {
		o.onDie();
		synchronized (this) {
			if (o.mParent == this && indexOf(o) < 0)
				o.mParent = null;
		}
	}

	private int indexOf(AngleObject obj) {
		AngleObject[] a = mChilds;
		for (int i = 0; i < a.length; i++)
			if (a[i] == obj)
				return i;
		return -1;
	}

	public void step(float dt) {
		for (AngleObject o : mChilds)
			o.step(dt);
		commit();
	}

	public void draw(GL10 gl) {
		for (AngleObject o : mChilds)
			o.draw(gl);
	}

	public boolean hasDraw() {
		if (doDraw)
			return true;
		for (AngleObject o : mChilds)
			if (o.hasDraw())
				return true;
		return false;
	}

	/** Called once the object is attached (mParent set, already in the parent's mChilds). */
	public void added() {
	}

	/** Called when a removal takes effect, while mParent is still the old parent. */
	public void onDie() {
	}

	/** Called after the surface size changed; passes it on to the children. */
	public void surfaceChanged() {
		for (AngleObject o : mChilds)
			o.surfaceChanged();
	}
}
