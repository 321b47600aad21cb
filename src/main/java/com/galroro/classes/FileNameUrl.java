/*
 * Mutable holder for one file's id, name, URL, byte size and full path.
 */
package com.galroro.classes;

public class FileNameUrl {
	public String fileId = "";
	public String fileName = "";
	public String url = "";
	public String size = "0"; // size in bytes
	public String pathFull = null; 
}
