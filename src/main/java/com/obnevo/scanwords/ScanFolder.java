/*
 * Holds one folder's record: its ids, name, version, description, icon and points. isSelling is
 * true only for a non-empty key, and toString joins eight fields with '|', using a fixed 0 in the
 * sixth.
 */
package com.obnevo.scanwords;

public class ScanFolder {
	int id;
	int parent_id;
	boolean changed;
	String purchased;
	String key;
	String name;
	String description;
	String icon;
	int version;
	public int points; 
	public ScanFolder(int _id, int _parent_id, String _name, int _version, String _description, String _icon, int points) {
		id = _id;
		parent_id = _parent_id;
		name = _name;
		version = _version;
		description = _description;
		icon = _icon;
		this.points = points;
	}
	public boolean isSelling(){
		return key != null && key.length() > 0;
	}
    @Override
    public String toString() {
        return String.format("%s|%s|%s|%s|%s|%s|%s|%s", id, parent_id, name, description, icon, 0, version, points);
    }
	
}
