/*
 * Builds the learning material for one topic: it asks DbOpenHelper for the book list and the
 * topic's fragments, then walks the fragments in order and fills parallel arrays indexed by
 * fragment position. Each fragment's type decides whether it supplies a text, an html url,
 * exercises, bilingual text or a list of timed lrc lines, and slots for the other kinds stay null.
 * Audio paths are filled in a separate pass over the same fragments. Exercises from every exam
 * fragment go into one shared list. The constructor also resets and recounts the global
 * ConstantData.audioNum, so that count reflects the last Article built.
 */
package com.hj.bbc.module;

import android.content.Context;
import android.text.TextUtils;

import com.hj.bbc.ConstantData;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.util.LRCUtils;
import com.hj.bbc.util.StringUtil;
import com.hj.bbc.util.UserPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Loads the audio paths, texts, html pages, exercises, bilingual texts and lrc lines
 * of the fragments of one topic.
 */

public class Article{
	
	private String[] mp3urls;
	private String[] htmlUrls;
	/**
	 * One timed-line vector per fragment position; only lrc fragments fill their slot.
	 */
	public Vector<TimeLrc>[] lrclists;
	private String fragmentTitles[];
	private StringBuilder[] texts, shuanyus;
	/**
	 * Collects the exercises of every exam fragment of the topic, in fragment order.
	 */
	private LinkedList<Exercise> exercises;
	private LRCUtils lrcUtils;
	public String[] getFragmentTitles() {
		return fragmentTitles;
	}
	public void setFragmentTitles(String[] fragmentTitles) {
		this.fragmentTitles = fragmentTitles;
	}
	@SuppressWarnings("unchecked")
	public Article(Context context, int bookNum, int articleNum) throws FileNotFoundException, IOException{
		DbOpenHelper db = new DbOpenHelper(context);
		List<Book> books = db.getBooks(context);
		List<XmlFragment> fragments = db.getFragments(bookNum, articleNum, context);
		int fragmentsNum = fragments.size();
		
		// Reset before counting so the global audio count covers only this topic's fragments.
		ConstantData.audioNum = 0;
		mp3urls = new String[fragmentsNum];
		texts = new StringBuilder[fragmentsNum];
		shuanyus = new StringBuilder[fragmentsNum];
		exercises = new LinkedList<Exercise>();
		htmlUrls = new String[fragmentsNum];
		fragmentTitles = new String[fragmentsNum];
		lrclists = new Vector[fragmentsNum];
		
		for(int i = 0;i<fragmentsNum;i++){
			fragmentTitles[i] = fragments.get(i).getFragmentTitle();
		}
		
		//////////////////mp3/////////////////////
		String mp3_path;
		for(int i = 0;i<fragmentsNum;i++){
			mp3_path = ConstantData.DOWNLOAD_DIR+UserPreference.VALUE_BOOKS_NAME+"/res/" + books.get(bookNum-1).getName() + "/" + fragments.get(i).getSound();
			// An audio path is kept and counted only when the file exists and ends in .hjmp3;
			// otherwise the slot is null.
			if (new File(mp3_path).exists() && mp3_path.endsWith(".hjmp3")) {
				mp3urls[i] = mp3_path;
				ConstantData.audioNum++;
			}
			else mp3urls[i] = null;
		}
		//////////////////content/////////////////////
		String file_path,fragmentType;
		for(int i = 0;i<fragmentsNum;i++){
			file_path = ConstantData.DOWNLOAD_DIR+UserPreference.VALUE_BOOKS_NAME+"/res/" + books.get(bookNum-1).getName() + "/" + fragments.get(i).getContent();
			fragmentType = fragments.get(i).getFragmentType();
			// A null reader means the content file could not be read; the constructor then stops
			// with the path as the exception message.
			BufferedReader br = StringUtil.readBr(file_path);
			if (br == null) {
				throw new FileNotFoundException(file_path);
			}
			if (new File(file_path).exists()){
				// The fragment type picks where the content goes; an unknown type leaves every
				// slot for this index empty.
				if(TextUtils.equals(fragmentType, "text")){
					texts[i] = new StringBuilder(""); 
					readText(br, texts[i]);
				}else if(TextUtils.equals(fragmentType, "htm")){
					// The page itself is not read here; only a file url built from the local path
					// is stored.
					htmlUrls[i] = "file:////" + file_path;
				}else if(TextUtils.equals(fragmentType, "exam")){
					readExercise(br);
				}else if(TextUtils.equals(fragmentType, "bilingual")){
					shuanyus[i] = new StringBuilder(""); 
					readShuangyu(br, shuanyus[i]);
				}else if(TextUtils.equals(fragmentType, "lrc")){
					lrcUtils = null;
					// A fresh LRCUtils is made for each lrc fragment, so each slot holds its own
					// line list.
					lrcUtils = new LRCUtils();
					lrcUtils.ReadLRC(br);
					lrclists[i] = lrcUtils.lrclist;
				}
			}
			
			// The reader is closed after each fragment, whichever branch ran.
			br.close();
		}
	}
	
	public String[] getHtmlUrls() {
		return htmlUrls;
	}

	public void setHtmlUrls(String[] htmlUrls) {
		this.htmlUrls = htmlUrls;
	}
	
	/**
	 * Each kept line is appended with a newline before and after it. A blank line is skipped
	 * without flipping the numbering toggle. Example: lines A, B, a blank line, C, D give "\n1.
	 * A\n\nB\n\n2. C\n\nD\n". Read errors are printed, and the text built so far is kept.
	 */
	public void readShuangyu(BufferedReader br,StringBuilder shuanyu){//reads bilingual lines up to "*", numbering every other non-empty line
		try {
			String temp;
			int i = 1;
			boolean showNum = true;
			while((temp = br.readLine())!=null){
				if(temp.trim().equals("*")) break;
				if(temp.trim().equals("")) continue;
				if(showNum) {
					shuanyu.append("\n"+(i++)+". "+temp+"\n");
				}else {
					shuanyu.append("\n"+temp+"\n");
				}
				if(showNum){
					showNum = false;
				}else{
					showNum = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends each line plus a newline until a line that trims to "*" or the end of input; on any
	 * exception the text read so far stays.
	 */
	public void readText(BufferedReader br,StringBuilder text){
		try {
			String temp ;
		    while( (temp = br.readLine())!=null ) {
		    	if(temp.trim().equals("*")) break;
		    	text.append(temp+"\n");
		    }
		}catch(Exception e) {
		   System.out.println(e.toString());
		}
	 }
	
	/**
	 * Reads exercises until a "*" line or the end of input. Each exercise takes four lines: a
	 * title starting with "@", the options split at "|", the 1-based number of the right option,
	 * and an explanation. Lines that trim to one character or less, and longer lines without "@",
	 * are skipped.
	 */
	public void readExercise(BufferedReader br) {
		try {
			String temp ;
			while((temp = br.readLine())!=null){
				if(temp.trim().equals("*")) break;
				if(temp.trim().length() > 1 ) {//title
					if(!temp.startsWith("@")) continue;
					Exercise exercise = new Exercise(temp.substring(1));
					//option
					String option[] = br.readLine().split("\\|");
					int answer = Integer.parseInt(br.readLine().trim());
					
					//shuffle
					int optionNum = option.length;
					// The right option goes to a random slot in 0..optionNum-1; the others fill
					// the remaining slots in file order, skipping the right one.
					int right = (int)(Math.random()*optionNum);
					exercise.setOptionNum(optionNum);
					
					exercise.setOption(option[answer-1], right);
					// Example with options A|B|C|D, answer 2 and right 0: slot 0 gets B; i=1 takes
					// A (j=0); at i=2, j==1 is skipped so C is taken; i=3 takes D. The result is
					// B, A, C, D with the answer at 0.
					for (int i = 0,j=0; i < optionNum; i++) {
						if(i != right){
							if (j == answer-1) {
								j++;
							}
							exercise.setOption(option[j], i);
							j++;
						}
					}
					// The stored answer is the shuffled 0-based slot, not the 1-based number from
					// the file.
					exercise.setAnswer(right);
					exercise.setExplain(br.readLine());
					//add to the list
					exercises.add(exercise);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String[] getMp3urls() {
		return mp3urls;
	}
	public void setMp3urls(String[] mp3urls) {
		this.mp3urls = mp3urls;
	}
	public StringBuilder[] getTexts() {
		return texts;
	}
	public void setTexts(StringBuilder[] texts) {
		this.texts = texts;
	}
	public StringBuilder[] getShuanyus() {
		return shuanyus;
	}
	public void setShuanyus(StringBuilder[] shuanyus) {
		this.shuanyus = shuanyus;
	}
	public Vector<TimeLrc>[] getLrclists() {
		return lrclists;
	}
	public void setLrclists(Vector<TimeLrc>[] lrclists) {
		this.lrclists = lrclists;
	}
	public void setExercises(LinkedList<Exercise> exercises) {
		this.exercises = exercises;
	}
	public LinkedList<Exercise> getExercise(){
		return exercises;
	}
}
