package com.obnevo.scanwords;

/**
 * One row of the messages table: id, text, read flag, author and name.
 */
public class Message
{
	public int id;
	public String text;
	public int read;
	public int author;
	public String name;

	public Message(int id, String text, int read, int author, String name)
	{
		this.id = id;
		this.text = text;
		this.read = read;
		this.author = author;
		this.name = name;
	}
}
