/*
 * Standalone counter that walks a directory tree from a fixed root. It prints the path of each
 * .jsp file it finds, adds that file's line count to a static total and prints the total at the
 * end.
 */
package com.soltevan.platform.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CodeCal {
	/**
	 * Shared by every recursive search call and never reset, so it holds the sum for the whole
	 * walk.
	 */
	private static Long total = 0L;   

	public static void main(String[] args) {
		String rootPath="E:/code/project";
		   File f = new File(rootPath);   
		   try {
			search(f);
			System.out.println(total);
		} catch (IOException e) {
			e.printStackTrace();
		}   
	}
	
	public static void search(File f) throws IOException{ 
	    if (f.isFile()){
	    String ext = FilenameUtils.getExtension(f.getName());
	    // The match ignores case, so .JSP and .Jsp files are counted too.
	    if(ext.equalsIgnoreCase("jsp")){
	       System.out.println(f.getAbsolutePath());
	       List<String> ls = FileUtils.readLines(f);
	       total = total + ls.size();
	    }}       
	    if (f.isDirectory()){       
	     File[] ss = f.listFiles();       
	       for(int i=0;i<ss.length;i++){       
	          search(ss[i]);       
	       }       
	    }       
	} 
}
