package com.hj.bbc.module;

import com.hj.bbc.util.Check;

/**
 * One LRC line: its timing and its original and translated text.
 * 
 */
public class TimeLrc
{

	/**
	 * the time that string sleep
	 */
	private int sleepTime = 0;

	/**
	 * the time point that the string will be shown
	 */
	private int timePoint = 0;


  //original and translation string
	private String original = "";
	private String translation = "";
	
	/**
	 * Set String that to show.
	 * Splits it at "^", or else at the first Chinese character, into original and translation.
	 * 
	 * @param lrc the lrc string
	 */
	public void setLrcString(String lrc) {
		// Splits at the first "^" if there is one. Otherwise it splits at the first Chinese
		// character. Examples: "Hello^你好" gives "Hello" and "你好"; "Hi 你好" gives "Hi " and "你好".
		// With neither, the whole line is the original and the translation keeps its earlier
		// value.
		boolean flag = false;
		int spiltor = lrc.indexOf("^");
		if(spiltor == -1) // no spilt flag, manual spilt
		{
			for(int i = 0; i < lrc.length(); i++) // find whether it is bilingual, if yes it has two parts.
			{
				char temp = lrc.charAt(i);
				if(Check.isChinese(temp) )
				{
					flag = true;
					original = lrc.substring(0,i); // if chinese is considered as translation
					if(original.endsWith("^")) // needed so that ^ don't shown up in the file.
					{
						original = original.substring(0, original.length()-1);
					}
					translation = lrc.substring(i,lrc.length());
					break;
				}
			} 
		}
		else // there is one
		{
			flag = true;
			original = lrc.substring(0, spiltor);
			translation = lrc.substring(spiltor+1);
		}
		
		if(!flag)//no translation
		{
			original = lrc;
		}
	}
	
	/**
	 * Set the time that string sleeps
	 * 
	 * @param time the sleep time
	 */
	public void setSleepTime(int time) {
		this.sleepTime = time;
	}
	
	/**
	 * Set the time point that the string showed.
	 * 
	 * @param time the time point
	 */
	public void setTimePoint(int time) {
		this.timePoint = time;
	}
	
	/**
	 * Get the original string
	 * 
	 * @return original string
	 */
	public String getOriginal() {
		return this.original;
	}

	/**
	 * Get the translation string.
	 * 
	 * @return translation string
	 */
	public String getTranslation() {
		return this.translation;
	}
	
	/**
	 * Get the sleep time that the string lasts
	 * 
	 * @return the sleep time
	 */
	public int getSleepTime() {
		return this.sleepTime;
	}
	
	/**
	 * Get the time point that the string shows
	 * 
	 * @return the time point
	 */
	public int getTimePoint() {
		return this.timePoint;
	}
}
