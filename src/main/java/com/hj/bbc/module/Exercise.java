/*
 * Holds one multiple-choice question: its title, options, explanation and the 0-based index of the
 * right option.
 */
package com.hj.bbc.module;

public class Exercise {
	/**
	 * Stays -1 until setAnswer, so check matches no option index before then.
	 */
	int correct = -1;
	private int optionNum=4;
	/**
	 * Sized from the initial count of four; setOptionNum changes only the count.
	 */
	String[] option = new String[optionNum];
	String title;
	String explain;
	public Exercise(String s) {
		title = s;
	}
	public void setOptionNum(int num){
		optionNum=num;
	}
	public int getOptionNum(){
		return optionNum;
	}
	public String getTitle() { 
		return title;
	}
	public String getOption(int i) {
		return option[i];
	}
	public boolean check(int i){
		return (correct==i);
	}
	public String getExplain(){
		return explain;
	}
	public void setExplain(String s){
		explain = s;
	}
	public void setOption(String s,int i){
		option[i] = s;
	}
	public void setAnswer(int i){
		correct = i;
	}
	public int getAnswer(){
		return correct;
	}
}
