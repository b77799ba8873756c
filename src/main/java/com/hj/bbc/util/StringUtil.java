/*
 * Parses book numbers from names split on an underscore and reads a whole file into a
 * BufferedReader. For "3_7", getBookFromName gives 0 and getBookToName gives 7. For "12", they
 * give 12 and 0. A non-numeric part throws NumberFormatException.
 */
package com.hj.bbc.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class StringUtil {
	public int getBookFromName(String str) {
		int rValue =0;
		String tempStrings[] = str.split("_");
		// Only a name with no underscore is parsed here, so any name containing one yields 0.
		if(tempStrings != null && tempStrings.length == 1) {
			rValue = Integer.valueOf(tempStrings[0]).intValue();
		}
		return rValue;
	}
	
	public int getBookToName(String str) {
		int rValue = 0;
		String tempStrings[] = str.split("_");
		// The part after the underscore; a name without one gives 0.
		if(tempStrings != null && tempStrings.length > 1) {
			rValue = Integer.valueOf(tempStrings[1]).intValue();
		}
		return rValue;
	}
	
    public static  BufferedReader readBr(String filepaths) {  
        String result = null;  
        try {  
            File file = new File(filepaths);
            BufferedInputStream readText = new BufferedInputStream(  
            		new FileInputStream(file), 1024 * 8);  
            ByteArrayOutputStream writeText = new ByteArrayOutputStream(); 
            byte[] buffer = new byte[1024];  
            int len;  
            while ((len = readText.read(buffer)) != -1) {  
                writeText.write(buffer, 0, len);  
            }  
            // toString decodes with the platform default charset, and getBytes below encodes with
            // the same one.
            result=new String(writeText.toString());
            readText.close();  
            writeText.close();  

        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    	// Null is returned when the file cannot be read; otherwise the reader serves the in-memory
    	// copy.
    	return result == null ? null
    			: new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes())));      
    }  
}
